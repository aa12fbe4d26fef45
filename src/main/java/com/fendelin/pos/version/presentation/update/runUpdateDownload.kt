package com.fendelin.pos.version.presentation.update

import com.fendelin.pos.version.domain.entity.UpdateInfo
import com.fendelin.pos.version.domain.usecase.DownloadProgressTracker

/**
 * Downloads the update into the cache directory; progress is reported through [tracker].
 */
internal suspend fun RequiredUpdateController.runUpdateDownload(
    update: UpdateInfo,
    tracker: DownloadProgressTracker
) {
    // Suspends until the download finishes; the caller runs it in its own coroutine so progress
    // collection proceeds alongside it.
    versionChecker.downloadUpdate(update, cacheDir, fileSystem, tracker)
}
