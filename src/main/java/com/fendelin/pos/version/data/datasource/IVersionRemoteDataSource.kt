/*
 * Declares the remote contract for checking updates and downloading files; both calls suspend and
 * return a Result that holds either the data or a VersionError.
 */
package com.fendelin.pos.version.data.datasource

import com.fendelin.pos.version.data.model.VersionData
import com.fendelin.pos.version.domain.error.Result
import com.fendelin.pos.version.domain.error.VersionError
import okio.FileSystem
import okio.Path

interface IVersionRemoteDataSource {

    /**
     * Kiểm tra cập nhật cho phiên bản hiện tại
     */
    suspend fun checkForUpdate(
        softwareCode: String,
        currentVersion: String
    ): Result<List<VersionData>, VersionError>

    /**
     * Success yields a Path; onProgress receives a percentage together with the downloaded and
     * total byte counts.
     */
    suspend fun downloadFileWithProgress(
        fileId: String,
        destinationDir: Path,
        fileSystem: FileSystem,
        onProgress: (percentage: Int, downloadedBytes: Long, totalBytes: Long) -> Unit
    ): Result<Path, VersionError>
}
