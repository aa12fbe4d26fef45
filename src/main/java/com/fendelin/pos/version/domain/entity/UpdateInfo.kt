package com.fendelin.pos.version.domain.entity

import okio.Path

/**
 * One release offered by the update server, as the domain sees it.
 */
data class UpdateInfo(
    val isAvailable: Boolean,
    val id: String,
    val version: String,
    val releaseDate: String,
    val softwareName: String,
    val platform: String,
    val fileId: String,
    val filePath: String,
    val fileSize: Long,
    val isDownloadable: Boolean,
    val releaseNote: String,
    val description: String,
    val isRequired: Boolean,
)

/**
 * Compares dot-separated numeric versions part by part; a missing or non-numeric part counts as 0,
 * so "1.2" equals "1.2.0".
 * @return a positive value if remoteVersion is newer than currentVersion, 0 if equal
 */
fun compareVersions(remoteVersion: String, currentVersion: String): Int {
    /**
     * A non-numeric part becomes 0: "1.2-beta" reads as [1, 0], older than "1.1".
     */
    val remote = remoteVersion.split('.').map { it.trim().toIntOrNull() ?: 0 }
    val current = currentVersion.split('.').map { it.trim().toIntOrNull() ?: 0 }
    /**
     * The shorter list is padded with 0, so "1.10" against "1.9" compares 10 with 9 and is newer.
     */
    for (i in 0 until maxOf(remote.size, current.size)) {
        val diff = remote.getOrElse(i) { 0 }.compareTo(current.getOrElse(i) { 0 })
        if (diff != 0) return diff
    }
    return 0
}

/**
 * The one file under [destinationDir] that a download of [fileId] is written to; path separators
 * in the id are replaced so the file stays directly in that folder.
 */
fun downloadTargetPath(fileId: String, destinationDir: Path): Path =
    destinationDir / fileId.replace('/', '_').replace('\\', '_')

/** The newest update marked required, or null when none is. */
fun List<UpdateInfo>.requiredUpdate(): UpdateInfo? =
    filter { it.isRequired }.maxWithOrNull { a, b -> compareVersions(a.version, b.version) }
