/*
 * Wraps app content in a gate that blocks it while an update is required.
 * rememberRequiredUpdateController builds a controller with its own main-thread scope and ties its
 * disposal to the composition. RequiredUpdateGate collects the controller's state and, while
 * blocking, cuts the content off from focus, accessibility, system back and touch. It then draws
 * an overlay on top, whose action scope forwards each call to the controller.
 */
package com.fendelin.pos.version.presentation.update

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.fendelin.pos.version.domain.entity.UpdateInfo
import com.fendelin.pos.version.presentation.VersionChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okio.FileSystem
import okio.Path

@Composable
public fun rememberRequiredUpdateController(
    versionChecker: VersionChecker,
    currentVersion: String,
    cacheDir: Path,
    softwareCode: String? = null,
    fileSystem: FileSystem = FileSystem.SYSTEM,
    autoInstall: Boolean = true,
): RequiredUpdateController {
    val controller =
        remember(versionChecker, currentVersion, cacheDir, softwareCode) {
            RequiredUpdateController(
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
                versionChecker = versionChecker,
                currentVersion = currentVersion,
                cacheDir = cacheDir,
                softwareCode = softwareCode,
                fileSystem = fileSystem,
                autoInstall = autoInstall,
            )
        }

    // The returned disposer runs when the controller key changes or this call leaves the
    // composition.
    DisposableEffect(controller) {
        ControllerDisposer(controller)
    }
    return controller
}

@Composable
public fun RequiredUpdateGate(
    controller: RequiredUpdateController,
    requiredContent: @Composable RequiredUpdateScope.() -> Unit,
    checkFailedContent: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val state by controller.state.collectAsState()
    val required = state as? RequiredUpdateState.Required
    // A failed check blocks only when a failure UI is given; with checkFailedContent null,
    // CheckFailed leaves the content usable.
    val shouldBlock = required != null || (checkFailedContent != null && state is RequiredUpdateState.CheckFailed)
    val focusManager = LocalFocusManager.current

    // Runs each time blocking flips, clearing focus only on the switch to blocked; force clears it
    // even if the focused node holds on to focus.
    LaunchedEffect(shouldBlock) {
        if (shouldBlock) focusManager.clearFocus(force = true)
    }

    // Min constraints pass through to both children, and the overlay is laid out after the
    // content, so it covers it and is drawn on top.
    Box(propagateMinConstraints = true) {
        Box(
            modifier =
                if (shouldBlock) {
                    Modifier
                        .focusProperties { canFocus = false }
                        .clearAndSetSemantics { }
                } else {
                    Modifier
                },
            propagateMinConstraints = true,
        ) {
            content()
        }

        if (shouldBlock) {
            BlockSystemBack()
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            // Swallow all pointer events so the content underneath stays unreachable.
                            awaitPointerEventScope {
                                // This loop never exits on its own; it stops when the overlay
                                // leaves composition once shouldBlock turns false.
                                while (true) {
                                    awaitPointerEvent().changes.forEach { it.consume() }
                                }
                            }
                        },
            ) {
                // Required takes priority, so the else branch is reached only for CheckFailed with
                // a non-null checkFailedContent.
                if (required != null) {
                    val scope = rememberRequiredUpdateScope(controller, required)
                    requiredContent(scope)
                } else {
                    checkFailedContent?.invoke()
                }
            }
        }
    }
}

@Composable
private fun rememberRequiredUpdateScope(
    controller: RequiredUpdateController,
    state: RequiredUpdateState.Required,
): RequiredUpdateScope =
    remember(controller, state) {
        object : RequiredUpdateScope {
            override val update: UpdateInfo = state.update
            override val stage: UpdateStage = state.stage

            override fun download() = controller.download()

            override fun install() = controller.install()

            override fun retry() = controller.retry()

            override fun requestInstallPermission(): Boolean = controller.requestInstallPermission()

            override fun canInstallPackages(): Boolean = controller.canInstallPackages()
        }
    }
