package com.fendelin.pos.version.presentation.update

import com.fendelin.pos.version.domain.entity.UpdateInfo
import com.fendelin.pos.version.domain.usecase.DownloadProgressTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts two sibling coroutines in the receiver scope: one relays tracker progress to the
 * controller, and the other runs the download that reports into that tracker.
 */
internal fun CoroutineScope.startDownloadJobs(
    controller: RequiredUpdateController,
    update: UpdateInfo,
    tracker: DownloadProgressTracker
) {
    // Neither Job is returned, so only cancelling the scope stops them.
    launch { controller.collectDownloadProgress(tracker) }
    launch { controller.runUpdateDownload(update, tracker) }
}
