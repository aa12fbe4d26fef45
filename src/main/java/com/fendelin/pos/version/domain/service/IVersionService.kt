package com.fendelin.pos.version.domain.service

import com.fendelin.pos.version.domain.entity.UpdateInfo

import okio.FileSystem
import okio.Path

/**
 * Update rules kept apart from I/O; the file checks take the FileSystem as a parameter so callers
 * can pass a fake or in-memory one.
 */
interface IVersionService {
    /**
     * Compare two version strings
     * @return a positive value if remoteVersion is newer than currentVersion
     */
    fun compareVersions(remoteVersion: String, currentVersion: String): Int

    /**
     * Check if an update should be presented to the user
     * @param updateInfo The update information from the server
     * @param currentVersion The current app version
     * @return true if update should be shown
     */
    fun shouldPresentUpdate(updateInfo: UpdateInfo, currentVersion: String): Boolean
    
    /**
     * Check if the downloaded file already exists and is valid
     * @param updateInfo The update information
     * @param destinationDir The directory to check for downloaded file
     * @param fileSystem The file system to use for file operations
     * @return the downloaded file if it is complete, otherwise null
     */
    fun existingDownload(
        updateInfo: UpdateInfo,
        destinationDir: Path,
        fileSystem: FileSystem
    ): Path?
    
    /**
     * Check if a downloaded file is complete and valid
     * @param updateInfo The update information
     * @param file The file path to check
     * @param fileSystem The file system to use
     * @return true if the file exists and appears valid
     */
    fun isDownloadComplete(
        updateInfo: UpdateInfo,
        file: Path,
        fileSystem: FileSystem
    ): Boolean
}
