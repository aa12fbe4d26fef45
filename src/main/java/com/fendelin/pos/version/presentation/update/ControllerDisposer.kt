/*
 * Lets a DisposableEffect close its RequiredUpdateController when the effect is disposed.
 */
package com.fendelin.pos.version.presentation.update

import androidx.compose.runtime.DisposableEffectResult

internal class ControllerDisposer(
    private val controller: RequiredUpdateController,
) : DisposableEffectResult {
    override fun dispose() = controller.close()
}
