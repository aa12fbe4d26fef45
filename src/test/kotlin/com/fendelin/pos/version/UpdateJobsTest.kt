/*
 * Each test writes releases into the fixture's folder, builds controllers through KitFixture as a
 * host would, and waits on controller state for the stage it expects. The download and install
 * tests go through the real HTTP client, the cache folder and a shell-script installer. The
 * recheck, retry and foreground tests reuse one controller across server restarts or new releases.
 */
package com.fendelin.pos.version

import com.fendelin.pos.version.domain.entity.downloadTargetPath
import com.fendelin.pos.version.presentation.update.RequiredUpdateController
import com.fendelin.pos.version.presentation.update.RequiredUpdateState
import com.fendelin.pos.version.presentation.update.UpdateStage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** One test a job, each through the kit as a host joins it, against the stubs/ server. */
class UpdateJobsTest : KitTest() {
    @Test
    fun checkFindsTheNewestRequiredUpdate() = onMain {
        kit.release("0.9.0", required = false)
        kit.release("1.1.0", required = false)
        // 1.2.0 is picked over 1.1.0 because only required releases count, and over 0.9.0 because
        // it is newer.
        kit.release("1.2.0", required = true)

        val required = kit.controller().awaitRequired()
        assertEquals("1.2.0", required.update.version)
        assertEquals(UpdateStage.Ready, required.stage)
        // A current version equal to the required release compares as 0, so the state becomes
        // NotRequired.
        kit.controller(currentVersion = "1.2.0").await { it == RequiredUpdateState.NotRequired }

        kit.stopServer()
        // A stopped server gives CheckFailed, not NotRequired.
        kit.controller().await { it is RequiredUpdateState.CheckFailed }

        assertThrows(IllegalStateException::class.java) {
            // Neither the config nor this call names a software code, and construction throws
            // IllegalStateException.
            RequiredUpdateController(CoroutineScope(Dispatchers.Main), kit.checker(softwareCode = null), "1.0.0", kit.cacheDir)
        }
    }

    @Test
    fun downloadStreamsTheServedFileWithProgress() = onMain {
        // The 4,000,000 bytes of padding span many 8 KiB chunks, so Downloading stages with bytes
        // counted can be observed.
        kit.release("1.2.0", required = true, padding = 4_000_000)
        val controller = kit.controller()
        val stages = mutableListOf<UpdateStage>()
        // An Unconfined collector records each state as it is set, so the short-lived Downloading
        // stages are caught before later ones replace them.
        val collector = launch(Dispatchers.Unconfined) {
            controller.state.collect { (it as? RequiredUpdateState.Required)?.let { r -> stages += r.stage } }
        }

        controller.downloadRequired()
        val downloaded = controller.awaitRequired { it.stage is UpdateStage.Downloaded }.stage as UpdateStage.Downloaded
        assertTrue(stages.any { it is UpdateStage.Downloading && it.totalBytes > 0 && it.downloadedBytes > 0 })
        assertArrayEquals(kit.releaseFile("1.2.0").readBytes(), downloaded.file.toFile().readBytes())
        collector.cancel()
    }

    @Test
    fun downloadThatTheServerRefusesFailsAndLeavesNoFile() = onMain {
        kit.release("1.2.0", required = true)
        val controller = kit.controller()
        val required = controller.awaitRequired()
        // The file is removed after the check has succeeded, so only the download fails.
        kit.releaseFile("1.2.0").delete()

        controller.download()
        controller.awaitRequired { it.stage is UpdateStage.Failed }
        assertFalse(downloadTargetPath(required.update.fileId, kit.cacheDir).toFile().exists())
    }

    @Test
    fun installHandsTheDownloadToTheInstaller() = onMain {
        kit.release("1.2.0", required = true)
        val controller = kit.controller(autoInstall = true).downloadRequired()
        controller.awaitRequired { it.stage == UpdateStage.Installing }
        // The script writes installed.txt next to itself, and the installer runs from the cache
        // folder.
        val mark = kit.cacheDir.toFile().resolve("installed.txt")
        awaitFile(mark)
        assertEquals("installed 1.2.0", mark.readText().trim())
    }

    @Test
    fun installFailuresEndInFailed() = onMain {
        // Exit code 3 must come back as a Failed stage whose message contains the code.
        kit.release("1.2.0", required = true, exitCode = 3)
        val failing = kit.controller(autoInstall = true).downloadRequired()
        val exited = failing.awaitRequired { it.stage is UpdateStage.Failed }.stage as UpdateStage.Failed
        assertTrue(exited.message, exited.message.contains("3"))

        val gone = kit.controller().downloadRequired()
        val file = (gone.awaitRequired { it.stage is UpdateStage.Downloaded }.stage as UpdateStage.Downloaded).file
        // Deleting the downloaded file before install must end in Failed, not in a started
        // installer.
        file.toFile().delete()
        gone.install()
        gone.awaitRequired { it.stage is UpdateStage.Failed }
    }

    @Test
    fun checkResumesFromACompleteDownload() = onMain {
        kit.release("1.2.0", required = true)
        val target = downloadTargetPath(kit.fileName("1.2.0"), kit.cacheDir).toFile()
        target.parentFile.mkdirs()

        // A file already at the target path with these bytes makes a new controller start at
        // Downloaded for that path.
        target.writeBytes(byteArrayOf(0x50, 0x4B, 0x03, 0x04, 1, 2))
        assertEquals(UpdateStage.Downloaded(downloadTargetPath(kit.fileName("1.2.0"), kit.cacheDir)), kit.controller().awaitRequired().stage)

        // The same path with a short script instead makes a new controller start at Ready.
        target.writeText("#!/bin/sh\n")
        assertEquals(UpdateStage.Ready, kit.controller().awaitRequired().stage)
    }

    @Test
    fun retryRecoversAFailedCheckAndAFailedDownload() = onMain {
        kit.release("1.2.0", required = true)
        kit.stopServer()
        val controller = kit.controller()
        controller.await { it is RequiredUpdateState.CheckFailed }

        kit.startServer()
        // After the server comes back, retry on the CheckFailed state runs the check again.
        controller.retry()
        controller.awaitRequired { it.stage == UpdateStage.Ready }

        kit.stopServer()
        controller.download()
        controller.awaitRequired { it.stage is UpdateStage.Failed }
        kit.startServer()
        // After a failed download, retry runs the download again through to Downloaded.
        controller.retry()
        controller.awaitRequired { it.stage is UpdateStage.Downloaded }
    }

    @Test
    fun backgroundRecheckFindsANewRequiredRelease() = onMain {
        kit.release("1.1.0", required = false)
        // With a 200 ms recheck interval, a required release added later is found without building
        // a new controller.
        val controller = kit.controller(recheckIntervalMs = 200)
        controller.await { it == RequiredUpdateState.NotRequired }

        kit.release("1.2.0", required = true)
        assertEquals("1.2.0", controller.awaitRequired().update.version)
    }

    @Test
    fun foregroundAfterInstallHandOffRearmsDownloaded() = onMain {
        kit.release("1.2.0", required = true)
        val controller = kit.controller(autoInstall = true).downloadRequired()
        controller.awaitRequired { it.stage == UpdateStage.Installing }

        // Coming back to the foreground while Installing returns the stage to Downloaded for the
        // same file, so the install can be started again.
        controller.onAppForegrounded()
        val stage = controller.awaitRequired().stage
        assertEquals(UpdateStage.Downloaded(downloadTargetPath(kit.fileName("1.2.0"), kit.cacheDir)), stage)
    }
}
