/*
 * Example host app: a one-screen desktop app that embeds the kit the way a point-of-sale app does.
 * Arguments: server URL, software code and current version; the defaults point at the stubs/
 * update server on localhost.
 */
package example

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.fendelin.pos.version.di.VersionKitConfig
import com.fendelin.pos.version.di.versionKitModule
import com.fendelin.pos.version.presentation.VersionChecker
import com.fendelin.pos.version.presentation.update.RequiredUpdateGate
import com.fendelin.pos.version.presentation.update.RequiredUpdateState
import com.fendelin.pos.version.presentation.update.UpdateStage
import com.fendelin.pos.version.presentation.update.rememberRequiredUpdateController
import okio.FileSystem
import org.koin.core.context.startKoin

fun main(args: Array<String>) {
    val baseUrl = args.getOrNull(0) ?: "http://localhost:8080"
    val softwareCode = args.getOrNull(1) ?: "POS"
    val currentVersion = args.getOrNull(2) ?: "1.0.0"
    val checker = startKoin { modules(versionKitModule(VersionKitConfig(baseUrl, softwareCode))) }.koin.get<VersionChecker>()
    val cacheDir = FileSystem.SYSTEM_TEMPORARY_DIRECTORY / "pos-version-kit-example"

    application {
        Window(onCloseRequest = ::exitApplication, title = "POS $currentVersion") {
            val controller = rememberRequiredUpdateController(checker, currentVersion, cacheDir)
            // The focus flag is the key of the effect below, so the effect restarts every time
            // focus changes.
            val windowFocused = LocalWindowInfo.current.isWindowFocused
            // Coming back to the window after an installer hand-off lets the user install again.
            LaunchedEffect(windowFocused) {
                // Losing focus also restarts the effect, but only gaining focus calls the
                // controller.
                if (windowFocused) controller.onAppForegrounded()
            }
            // The state is collected only for the failure panel. The required panel reads update
            // and stage from its receiver instead.
            val state by controller.state.collectAsState()

            // The gate test shows that the app content below is left out while requiredContent or
            // checkFailedContent is shown.
            RequiredUpdateGate(
                controller,
                requiredContent = {
                    Panel {
                        BasicText("Cần cập nhật lên phiên bản ${update.version}")
                        BasicText(update.releaseNote)
                        BasicText(stageText(stage))
                        Row {
                            // All three actions are shown in every stage, whatever the current
                            // stage is.
                            Action("Tải xuống") { download() }
                            Action("Cài đặt") { install() }
                            Action("Thử lại") { retry() }
                        }
                    }
                },
                checkFailedContent = {
                    Panel {
                        // The cast gives null when the state is no longer CheckFailed, and then
                        // the text is empty.
                        BasicText((state as? RequiredUpdateState.CheckFailed)?.error?.message.orEmpty())
                        // This lambda calls retry through the controller itself, not through a
                        // receiver as the required panel does.
                        Action("Thử lại") { controller.retry() }
                    }
                },
            ) {
                // remember keeps the count only while this content stays in the composition. If
                // the gate takes the content out and later puts it back, the count starts again at
                // 0.
                var sales by remember { mutableStateOf(0) }
                Row(Modifier.padding(16.dp)) {
                    BasicText("Màn hình bán hàng POS $currentVersion, đơn đã thanh toán: $sales")
                    Action("Thanh toán") { sales++ }
                }
            }
        }
    }
}

/**
 * The when has no else branch, so it must cover every stage; a new UpdateStage needs its own line
 * here.
 */
private fun stageText(stage: UpdateStage): String = when (stage) {
    UpdateStage.Ready -> "Sẵn sàng tải xuống"
    is UpdateStage.Downloading -> "Đang tải xuống: ${stage.percentage}% (${stage.downloadedBytes}/${stage.totalBytes} byte)"
    is UpdateStage.Downloaded -> "Đã tải xuống: ${stage.file}"
    UpdateStage.Installing -> "Đang cài đặt…"
    UpdateStage.InstallPermissionRequired -> "Cần cấp quyền cài đặt"
    is UpdateStage.Failed -> "Thất bại: ${stage.message}"
}

/** An opaque panel, so the app underneath does not show through the gate. */
@Composable
private fun Panel(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().background(Color.White).padding(16.dp)) { content() }
}

@Composable
private fun Action(label: String, onClick: () -> Unit) {
    // Bracketed plain text stands in for a button, and the horizontal padding spaces the actions
    // apart in a Row.
    BasicText("[$label]", Modifier.padding(horizontal = 8.dp).clickable(onClick = onClick))
}
