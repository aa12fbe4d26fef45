/*
 * Maps installer outcomes onto controller stage changes: success changes nothing, and a failure
 * moves the update to a Failed stage, but only while it is installing.
 */
package com.fendelin.pos.version.presentation.update

import com.fendelin.pos.version.presentation.install.InstallOutcome
import kotlinx.coroutines.flow.FlowCollector

internal class InstallOutcomeCollector(private val controller: RequiredUpdateController) : FlowCollector<InstallOutcome> {
    override suspend fun emit(outcome: InstallOutcome) {
        when (outcome) {
            is InstallOutcome.Success -> {
                // Success needs no state change.
            }
            is InstallOutcome.Failure -> {
                // Outside Required state, or at any stage other than Installing, a failure is
                // dropped and the current stage stays.
                val required = controller._state.value as? RequiredUpdateState.Required ?: return
                if (required.stage !is UpdateStage.Installing) return
                controller.setStage(
                    UpdateStage.Failed(
                        outcome.message?.takeIf { it.isNotBlank() } ?: "Cài đặt thất bại",
                    ),
                )
            }
        }
    }
}
