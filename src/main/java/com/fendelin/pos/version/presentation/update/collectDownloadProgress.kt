/*
 * Feeds tracker progress values to the controller.
 */
package com.fendelin.pos.version.presentation.update

import com.fendelin.pos.version.domain.usecase.DownloadProgressTracker
import kotlinx.coroutines.flow.collectLatest

internal suspend fun RequiredUpdateController.collectDownloadProgress(tracker: DownloadProgressTracker) {
    // With collectLatest, a newer value cancels an onDownloadProgress call that is still
    // suspended.
    tracker.progress.collectLatest { progress -> onDownloadProgress(progress) }
}
