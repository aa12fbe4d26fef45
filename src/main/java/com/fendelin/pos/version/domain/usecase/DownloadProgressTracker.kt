/*
 * Keeps one download's state in a state flow that observers read through the read-only view; each
 * method replaces the whole state, so the last call wins and any state may follow any other.
 */
package com.fendelin.pos.version.domain.usecase

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okio.Path

class DownloadProgressTracker {
    private val _progress = MutableStateFlow<DownloadProgress>(DownloadProgress.Idle)
    val progress: StateFlow<DownloadProgress> = _progress.asStateFlow()
    
    fun updateProgress(percentage: Int, totalBytes: Long, downloadedBytes: Long) {
        // The percentage is clamped to 0..100 (150 becomes 100, -5 becomes 0), but both byte
        // counts are stored as given.
        _progress.value = DownloadProgress.Downloading(
            percentage = percentage.coerceIn(0, 100),
            totalBytes = totalBytes,
            downloadedBytes = downloadedBytes
        )
    }
    
    fun complete(file: Path) {
        _progress.value = DownloadProgress.Completed(file)
    }
    
    fun fail(error: String) {
        _progress.value = DownloadProgress.Failed(error)
    }
    
    fun cancel() {
        _progress.value = DownloadProgress.Cancelled
    }
    
    fun reset() {
        _progress.value = DownloadProgress.Idle
    }
    
    fun current(): DownloadProgress = _progress.value
    
    /**
     * Only the Downloading state counts; Idle, Completed, Cancelled and Failed all give false.
     */
    fun isInProgress(): Boolean {
        return _progress.value is DownloadProgress.Downloading
    }
}
