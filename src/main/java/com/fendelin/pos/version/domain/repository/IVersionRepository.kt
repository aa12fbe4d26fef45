package com.fendelin.pos.version.domain.repository

import com.fendelin.pos.version.domain.entity.UpdateInfo
import com.fendelin.pos.version.domain.error.Result
import com.fendelin.pos.version.domain.error.VersionError

import okio.FileSystem
import okio.Path

/**
 * Contract for fetching update metadata and update files; failures come back as a VersionError
 * inside Result rather than as thrown exceptions, so callers branch on Success or Error.
 */
interface IVersionRepository {
    /**
     * Check for available updates
     * @param softwareCode Software code
     * @param currentVersion Current app version
     * @return List of available updates
     */
    suspend fun checkForUpdate(
        softwareCode: String,
        currentVersion: String
    ): Result<List<UpdateInfo>, VersionError>
    
    /**
     * Download a file with progress tracking
     * @param fileId File ID to download
     * @param destinationDir Directory to save the file
     * @param fileSystem Okio file system for file operations
     * @param onProgress Progress callback (percentage, downloadedBytes, totalBytes)
     * @return Path to the downloaded file
     */
    suspend fun downloadFileWithProgress(
        fileId: String,
        destinationDir: Path,
        fileSystem: FileSystem,
        onProgress: (percentage: Int, downloadedBytes: Long, totalBytes: Long) -> Unit
    ): Result<Path, VersionError>
}
