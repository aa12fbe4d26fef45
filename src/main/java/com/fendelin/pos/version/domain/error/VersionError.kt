package com.fendelin.pos.version.domain.error

/**
 * Why a check, download or install failed; [message] is shown to the user as it is.
 */
sealed interface VersionError {
    val message: String

    /** The server could not be reached, or answered a request or download with a failure. */
    data class Network(override val message: String) : VersionError

    /** The file to install is not on disk. */
    data class FileNotFound(val path: String) : VersionError {
        /**
         * Keeps the raw path and builds the shown text each time it is read.
         */
        override val message: String get() = "Không tìm thấy tệp cài đặt: $path"
    }

    /** The installer could not be started. */
    data class InstallFailed(override val message: String) : VersionError

    /** The platform needs the user to allow package installs first. */
    data object InstallPermissionRequired : VersionError {
        override val message: String = "Cần cấp quyền cài đặt ứng dụng"
    }
}
