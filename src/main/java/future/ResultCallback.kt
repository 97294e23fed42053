package future

/** Told how an asynchronous result ended. */
interface ResultCallback<T> {
    fun onSuccess(result: T)
    fun onFailure(exception: Throwable)
}
