package inputcontent

/** The platform input-content type. */
typealias PlatformInputContent = android.view.inputmethod.InputContentInfo
