/*
 * Fetches the release list for a software code and version through VersionApi, and streams one
 * release file from the download endpoint into a folder on disk. Both calls return Result instead
 * of throwing. The one exception is coroutine cancellation, which is rethrown so the caller's
 * cancellation still works. The download reports progress through a callback after every chunk,
 * and it deletes the partly written file on any failure.
 */
package com.fendelin.pos.version.data.datasource

import com.fendelin.pos.version.data.api.VersionApi
import com.fendelin.pos.version.data.model.VersionData
import com.fendelin.pos.version.domain.entity.downloadTargetPath
import com.fendelin.pos.version.domain.error.Result
import com.fendelin.pos.version.domain.error.VersionError
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * Talks to the update server. The kit's HttpClient is built with expectSuccess, so an answer that
 * is not a success status throws inside the call and comes back here as an Error.
 */
internal class VersionRemoteDataSource(
    private val api: VersionApi,
    private val client: HttpClient,
    private val baseUrl: String,
) : IVersionRemoteDataSource {

    override suspend fun checkForUpdate(
        softwareCode: String,
        currentVersion: String
    ): Result<List<VersionData>, VersionError> =
        try {
            // The list from the response is passed on as it is; nothing is filtered or sorted
            // here.
            Result.Success(api.getStableVersion(softwareCode, currentVersion).data)
        } catch (e: CancellationException) {
            // This must come before the Exception branch, since CancellationException is an
            // Exception and would otherwise become a Network error that swallows the cancellation.
            throw e
        } catch (e: Exception) {
            // When the exception has no message, the exception's class name is shown instead.
            Result.Error(VersionError.Network("Không kiểm tra được phiên bản mới: ${e.message ?: e::class.simpleName}"))
        }

    /**
     * Streams the body straight into the target file, reporting after every chunk read. Any
     * failure or cancellation deletes the partial file, so a later check never resumes from it.
     */
    override suspend fun downloadFileWithProgress(
        fileId: String,
        destinationDir: Path,
        fileSystem: FileSystem,
        onProgress: (percentage: Int, downloadedBytes: Long, totalBytes: Long) -> Unit
    ): Result<Path, VersionError> {
        // The target is worked out before the try so that the catch branch can delete the same
        // file.
        val target = downloadTargetPath(fileId, destinationDir)
        return try {
            client.prepareGet("${baseUrl.trimEnd('/')}/api/versions/download/$fileId").execute { response ->
                val total = response.contentLength() ?: -1L
                val body = response.bodyAsChannel()
                withContext(Dispatchers.IO) {
                    fileSystem.createDirectories(destinationDir)
                    fileSystem.sink(target).buffer().use { sink ->
                        val chunk = ByteArray(CHUNK_SIZE)
                        var downloaded = 0L
                        while (true) {
                            val read = body.readAvailable(chunk)
                            if (read < 0) break
                            sink.write(chunk, 0, read)
                            downloaded += read
                            // The multiplication is done in Long before dividing. For example,
                            // 8192 of 4,000,000 bytes gives 819200 / 4000000 = 0, and 2,000,000
                            // bytes gives 50.
                            val percent = if (total > 0) (downloaded * 100 / total).toInt() else 0
                            onProgress(percent, downloaded, total)
                        }
                    }
                }
            }
            Result.Success(target)
        } catch (e: Exception) {
            // Cancellation is also caught here, so the partial file is deleted first and only then
            // rethrown.
            fileSystem.delete(target)
            if (e is CancellationException) throw e
            Result.Error(VersionError.Network(e.message ?: e::class.simpleName.orEmpty()))
        }
    }

    private companion object {
        const val CHUNK_SIZE = 8 * 1024
    }
}
