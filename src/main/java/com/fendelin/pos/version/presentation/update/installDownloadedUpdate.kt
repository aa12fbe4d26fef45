package com.fendelin.pos.version.presentation.update

import com.fendelin.pos.version.domain.error.Result
import com.fendelin.pos.version.domain.error.VersionError
import okio.Path

/**
 * Hands the downloaded APK to the platform installer.
 */
internal fun RequiredUpdateController.installDownloadedUpdate(file: Path): Result<Unit, VersionError> = versionChecker.installUpdate(file)
