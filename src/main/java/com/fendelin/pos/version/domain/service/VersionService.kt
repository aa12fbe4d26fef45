package com.fendelin.pos.version.domain.service

import com.fendelin.pos.version.domain.entity.UpdateInfo
import com.fendelin.pos.version.domain.entity.downloadTargetPath

import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * Stateless implementation of the update rules; holds no fields, so one instance can be shared.
 */
class VersionService : IVersionService {
    
    /**
     * Compare two version strings
     * @param remoteVersion The version to compare (e.g., from server)
     * @param currentVersion The current app version
     * @return a positive value if remoteVersion is newer than currentVersion
     */
    override fun compareVersions(remoteVersion: String, currentVersion: String): Int {
        // Fully qualified because the top-level entity function has the same name as this method
        // and would otherwise resolve to this override.
        return com.fendelin.pos.version.domain.entity.compareVersions(remoteVersion, currentVersion)
    }
    
    override fun shouldPresentUpdate(updateInfo: UpdateInfo, currentVersion: String): Boolean {
        // Don't present if no update available
        if (!updateInfo.isAvailable) {
            return false
        }
        
        // Don't present if file is not available
        if (!updateInfo.isDownloadable) {
            return false
        }
        
        // Don't present if remote version is not newer than current
        val comparison = compareVersions(updateInfo.version, currentVersion)
        // Equal versions are rejected too, so reinstalling the running version is never offered.
        if (comparison <= 0) {
            return false
        }
        
        return true
    }
    
    override fun existingDownload(
        updateInfo: UpdateInfo,
        destinationDir: Path,
        fileSystem: FileSystem
    ): Path? {
        // A blank fileId has no download path, so no file can count as already downloaded.
        if (updateInfo.fileId.isBlank()) {
            return null
        }
        
        val targetFile = downloadTargetPath(updateInfo.fileId, destinationDir)
        
        // Returns the path only when the file passes the ZIP check, so a partial or foreign file
        // at the same path leads to a fresh download.
        return if (isDownloadComplete(updateInfo, targetFile, fileSystem)) {
            targetFile
        } else {
            null
        }
    }
    
    override fun isDownloadComplete(
        updateInfo: UpdateInfo,
        file: Path,
        fileSystem: FileSystem
    ): Boolean {
        // Check if file exists
        if (!fileSystem.exists(file)) {
            return false
        }
        
        // Get file size
        val fileSize = fileSystem.metadataOrNull(file)?.size ?: 0L
        
        // File should have some size
        if (fileSize == 0L) {
            return false
        }
        
        // Check if it looks like a ZIP file (simple check)
        // ZIP files start with the local file header signature "PK\u0003\u0004"
        return try {
            // Only the signature is checked, so a truncated archive that still starts with a valid
            // header passes.
            fileSystem.source(file).buffer().use { source ->
                val header = ByteArray(4)
                val read = source.read(header)
                
                // A file shorter than four bytes cannot hold the signature.
                if (read == 4) {
                    // Check for ZIP signature
                    header[0] == 0x50.toByte() && header[1] == 0x4B.toByte() &&
                    header[2] == 0x03.toByte() && header[3] == 0x04.toByte()
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            // Any read failure counts as not complete rather than propagating, so callers fall
            // back to downloading again.
            false
        }
    }
}
