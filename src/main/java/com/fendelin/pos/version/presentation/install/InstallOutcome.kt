package com.fendelin.pos.version.presentation.install

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** How an installer that was handed an update ended. */
sealed interface InstallOutcome {
    data object Success : InstallOutcome

    data class Failure(val message: String?) : InstallOutcome
}

/**
 * The spare buffer lets tryEmit from the process-exit thread succeed without suspending; with no
 * subscriber, the outcome is dropped.
 */
internal val installOutcomeEvents = MutableSharedFlow<InstallOutcome>(extraBufferCapacity = 16)

/**
 * Outcomes of the installers that this process started; an outcome that ends while nobody
 * collects is dropped, since only a controller that is still installing cares.
 */
val platformInstallOutcomes: Flow<InstallOutcome> = installOutcomeEvents.asSharedFlow()
