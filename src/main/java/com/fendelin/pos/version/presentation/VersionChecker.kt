package com.fendelin.pos.version.presentation

import com.fendelin.pos.version.di.VersionKitConfig
import com.fendelin.pos.version.domain.entity.UpdateInfo
import com.fendelin.pos.version.domain.error.Result
import com.fendelin.pos.version.domain.error.VersionError
import com.fendelin.pos.version.domain.repository.IVersionRepository
import com.fendelin.pos.version.domain.service.IVersionService
import com.fendelin.pos.version.domain.usecase.CheckUpdateUseCase
import com.fendelin.pos.version.domain.usecase.DownloadProgressTracker
import com.fendelin.pos.version.presentation.install.IVersionInstaller
import okio.FileSystem
import okio.Path

/**
 * The kit's one entry point for a host: checks, downloads and installs updates. Get it from Koin
 * after starting it with versionKitModule.
 */
class VersionChecker internal constructor(
    private val config: VersionKitConfig,
    private val checkUpdate: CheckUpdateUseCase,
    private val versionService: IVersionService,
    private val repository: IVersionRepository,
    private val installer: IVersionInstaller,
) {
    /** The software code from [VersionKitConfig], used when a caller gives none. */
    val defaultSoftwareCode: String? get() = config.softwareCode

    /** The updates that should be presented for [currentVersion]. */
    suspend fun check(softwareCode: String, currentVersion: String): Result<List<UpdateInfo>, VersionError> =
        checkUpdate(softwareCode, currentVersion)

    /** The complete download of [update] already in [dir], or null. */
    fun existingDownload(update: UpdateInfo, dir: Path, fileSystem: FileSystem): Path? =
        versionService.existingDownload(update, dir, fileSystem)

    /**
     * Downloads [update] into [dir]; [tracker] follows the progress and always ends in complete or
     * fail.
     */
    suspend fun downloadUpdate(update: UpdateInfo, dir: Path, fileSystem: FileSystem, tracker: DownloadProgressTracker) {
        // Named arguments matter because the tracker takes totalBytes before downloadedBytes,
        // which is the reverse of the callback.
        val result = repository.downloadFileWithProgress(update.fileId, dir, fileSystem) { percent, downloadedBytes, totalBytes ->
            tracker.updateProgress(percentage = percent, totalBytes = totalBytes, downloadedBytes = downloadedBytes)
        }
        // Only the error's message reaches the tracker; its VersionError type is dropped.
        when (result) {
            is Result.Success -> tracker.complete(result.value)
            is Result.Error -> tracker.fail(result.error.message)
        }
    }

    /**
     * Success means the installer was started, not that it finished.
     */
    fun installUpdate(file: Path): Result<Unit, VersionError> = installer.install(file)

    fun requestInstallPermission(): Boolean = installer.requestInstallPermission()

    fun canInstallPackages(): Boolean = installer.canInstallPackages()
}
