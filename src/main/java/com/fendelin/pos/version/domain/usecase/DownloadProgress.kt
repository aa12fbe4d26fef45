/*
 * Models a download's state: idle, downloading with percentage and byte counts, or ended as
 * completed with its file, cancelled, or failed with a message.
 */
package com.fendelin.pos.version.domain.usecase

import okio.Path

sealed class DownloadProgress {
    object Idle : DownloadProgress()
    
    data class Downloading(
        val percentage: Int,
        val totalBytes: Long,
        val downloadedBytes: Long
    ) : DownloadProgress()
    
    data class Completed(val file: Path) : DownloadProgress()
    
    object Cancelled : DownloadProgress()
    
    data class Failed(val error: String) : DownloadProgress()
}
