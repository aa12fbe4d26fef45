package com.fendelin.pos.version.presentation.install

import com.fendelin.pos.version.domain.error.Result
import com.fendelin.pos.version.domain.error.VersionError
import okio.Path

/**
 * Hands a downloaded update to the platform's installer.
 */
interface IVersionInstaller {
    /** Starts the installer for [file]; Success means the hand-off happened, not that it finished. */
    fun install(file: Path): Result<Unit, VersionError>

    /** Asks the user for the install permission; true when it is already held. */
    fun requestInstallPermission(): Boolean

    /** Whether the app may install packages now. */
    fun canInstallPackages(): Boolean
}
