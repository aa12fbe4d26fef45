/*
 * Adapts the remote data source to the domain repository interface. Update checks are converted
 * from server records to UpdateInfo, while downloads are passed straight through. The class keeps
 * no state of its own beyond the data source reference.
 */
package com.fendelin.pos.version.data.repository

import com.fendelin.pos.version.data.datasource.IVersionRemoteDataSource
import com.fendelin.pos.version.data.model.toUpdateInfo
import com.fendelin.pos.version.domain.entity.UpdateInfo
import com.fendelin.pos.version.domain.error.Result
import com.fendelin.pos.version.domain.error.VersionError
import com.fendelin.pos.version.domain.repository.IVersionRepository
import okio.FileSystem
import okio.Path

/**
 * Repository
 *
 * ┌──────────────────────────────────────────────────────┐
 * │  Delegates API calls to the remote data source       │
 * │  Delegates download to the remote data source        │
 * └──────────────────────────────────────────────────────┘
 */
internal class VersionRepository(
    private val remote  : IVersionRemoteDataSource
) : IVersionRepository {

    /**
     * A successful list is converted element by element, so order and size stay the same and an
     * empty list stays empty. An error result is returned as the same object, so the data source's
     * VersionError reaches callers unchanged.
     */
    override suspend fun checkForUpdate(
        softwareCode   : String,
        currentVersion : String
    ): Result<List<UpdateInfo>, VersionError> =
        when (val result = remote.checkForUpdate(softwareCode, currentVersion)) {
            is Result.Success -> Result.Success(result.value.map { it.toUpdateInfo() })
            is Result.Error   -> result
        }

    /**
     * All arguments, including the progress callback, are forwarded unchanged. The return type is
     * inferred from the data source's method.
     */
    override suspend fun downloadFileWithProgress(
        fileId          : String,
        destinationDir  : Path,
        fileSystem      : FileSystem,
        onProgress      : (percent: Int, downloadedBytes: Long, totalBytes: Long) -> Unit
    ) = remote.downloadFileWithProgress(fileId, destinationDir, fileSystem, onProgress)
}
