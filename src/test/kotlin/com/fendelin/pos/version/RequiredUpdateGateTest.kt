/*
 * Drives RequiredUpdateGate in a Compose test through three controllers in turn. Each controller
 * is swapped in through observable state, so the same gate recomposes with it. The test checks
 * that the app content is absent and takes no clicks while an update is required. It then checks
 * that the app appears and takes clicks once the version is current. Last, it checks that a failed
 * check hides the app only while failure content is supplied.
 */
package com.fendelin.pos.version

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.fendelin.pos.version.presentation.update.RequiredUpdateGate
import com.fendelin.pos.version.presentation.update.RequiredUpdateState
import com.fendelin.pos.version.presentation.update.UpdateStage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class RequiredUpdateGateTest : KitTest() {
    @get:Rule
    val compose = createComposeRule()


    @Test
    fun gateBlocksTheAppOnlyWhileAnUpdateIsRequiredOrTheCheckFailed() {
        kit.release("1.2.0", required = true)
        val required = kit.controller()
        // The controller is held in snapshot state, so assigning a new one recomposes the gate
        // with it.
        var controller by mutableStateOf(required)
        var withCheckFailedContent by mutableStateOf(true)
        var appClicks = 0
        compose.setContent {
            RequiredUpdateGate(
                controller,
                requiredContent = { BasicText("update ${update.version}", Modifier.clickable { download() }) },
                checkFailedContent = if (withCheckFailedContent) ({ BasicText("check failed") }) else null,
            ) {
                BasicText("app", Modifier.fillMaxSize().clickable { appClicks++ })
            }
        }

        compose.waitUntil(20_000) { required.state.value is RequiredUpdateState.Required }
        compose.onNodeWithText("app").assertDoesNotExist()
        // The app text would fill the window, so a click at the centre would land on it if it were
        // shown.
        compose.onRoot().performTouchInput { click(center) }
        assertEquals(0, appClicks)
        compose.onNodeWithText("update 1.2.0").performClick()
        // Leaving Ready shows that download() on the requiredContent receiver reached the
        // controller.
        compose.waitUntil(20_000) { (required.state.value as? RequiredUpdateState.Required)?.stage != UpdateStage.Ready }

        // The current version equals the only release, so nothing is newer and nothing is
        // required.
        val notRequired = kit.controller(currentVersion = "1.2.0")
        controller = notRequired
        compose.waitUntil(20_000) { notRequired.state.value == RequiredUpdateState.NotRequired }
        compose.onNodeWithText("app").performClick()
        assertEquals(1, appClicks)

        // With the server stopped, the next controller's first check can only fail.
        kit.stopServer()
        val failed = kit.controller()
        controller = failed
        compose.waitUntil(20_000) { failed.state.value is RequiredUpdateState.CheckFailed }
        compose.onNodeWithText("check failed").assertExists()
        compose.onNodeWithText("app").assertDoesNotExist()
        // Without checkFailedContent, the gate shows the app even though the check failed.
        withCheckFailedContent = false
        compose.onNodeWithText("app").assertExists()
    }
}
