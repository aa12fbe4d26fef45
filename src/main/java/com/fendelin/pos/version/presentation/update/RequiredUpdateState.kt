/*
 * Models the result of checking for a mandatory update: still checking, none needed, required with
 * its progress stage, or failed with an error.
 */
package com.fendelin.pos.version.presentation.update

import com.fendelin.pos.version.domain.entity.UpdateInfo
import com.fendelin.pos.version.domain.error.VersionError

sealed interface RequiredUpdateState {
    data object Checking : RequiredUpdateState

    data object NotRequired : RequiredUpdateState

    data class Required(
        val update: UpdateInfo,
        val stage: UpdateStage,
    ) : RequiredUpdateState

    data class CheckFailed(
        val error: VersionError,
    ) : RequiredUpdateState
}
