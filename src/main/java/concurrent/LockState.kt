package concurrent

/** Lock state held by a kind-4 delegate. */
class LockState
