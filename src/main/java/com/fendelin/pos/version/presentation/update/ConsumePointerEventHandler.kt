/*
 * Keeps a pointer-input coroutine suspended for good, reading every event and doing nothing with
 * it.
 */
package com.fendelin.pos.version.presentation.update

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Waits on pointer events forever and ignores them.
 */
internal object ConsumePointerEventHandler : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // The loop never exits, so it ends only when its coroutine is cancelled.
            while (true) {
                awaitPointerEvent()
            }
        }
    }
}
