/*
 * Sleeps for the delay, clears recheckJob, then runs the check again.
 */
package com.fendelin.pos.version.presentation.update

import kotlinx.coroutines.delay

internal suspend fun RequiredUpdateController.recheckAfter(delayMillis: Long) {
    delay(delayMillis)
    recheckJob = null
    check()
}
