package com.belrazo.binder.ui.action

enum class FileAlertType {
    LARGE_FILE_ALERT,
    DISMISS_LARGE_FILE_ALERT,
    CONTENT_LENGTH_NOT_ALLOWED,
    CONTENT_TYPE_NOT_ALLOWED
}

/** The name the new-action screen gives these alerts. */
typealias FileAlertEvent = FileAlertType
