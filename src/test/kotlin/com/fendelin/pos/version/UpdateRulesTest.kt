/*
 * Tests pin down how versions are compared, when an update is offered, which required update is
 * chosen, when a downloaded file counts as complete, and how the progress tracker clamps its
 * percentage. The tests share one VersionService and build UpdateInfo values through one helper.
 * The download check writes real files into a temporary folder that JUnit makes for each test.
 */
package com.fendelin.pos.version

import com.fendelin.pos.version.domain.entity.UpdateInfo
import com.fendelin.pos.version.domain.entity.compareVersions
import com.fendelin.pos.version.domain.entity.requiredUpdate
import com.fendelin.pos.version.domain.service.VersionService
import com.fendelin.pos.version.domain.usecase.DownloadProgress
import com.fendelin.pos.version.domain.usecase.DownloadProgressTracker
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The rules that the check, resume and download jobs rest on. */
class UpdateRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val service = VersionService()

    /**
     * Every other field gets a fixed or empty value, and the ids come from the version, so "1.1.0"
     * gives "id-1.1.0" and file id "f-1.1.0".
     */
    private fun update(version: String, isAvailable: Boolean = true, isDownloadable: Boolean = true, isRequired: Boolean = false) =
        UpdateInfo(isAvailable, "id-$version", version, "", "POS", "desktop", "f-$version", "", 1, isDownloadable, "", "", isRequired)

    @Test
    fun compareVersionsComparesNumericPartsWithMissingPartsAsZero() {
        // Parts compare as numbers, so 10 beats 9 and "1.10" is newer, though it sorts lower as
        // text.
        assertTrue(compareVersions("1.10", "1.9.9") > 0)
        assertTrue(compareVersions("1.2", "1.2.1") < 0)
        assertEquals(0, compareVersions("1.2", "1.2.0"))
    }

    @Test
    fun shouldPresentUpdateOnlyANewerAvailableDownloadableOne() {
        assertTrue(service.shouldPresentUpdate(update("1.1.0"), "1.0.0"))
        assertFalse(service.shouldPresentUpdate(update("1.1.0", isAvailable = false), "1.0.0"))
        assertFalse(service.shouldPresentUpdate(update("1.1.0", isDownloadable = false), "1.0.0"))
        // An equal version is not offered; it must be strictly newer.
        assertFalse(service.shouldPresentUpdate(update("1.0.0"), "1.0.0"))
        assertFalse(service.shouldPresentUpdate(update("0.9.0"), "1.0.0"))
    }

    @Test
    fun requiredUpdateIsTheNewestRequiredOne() {
        assertNull(listOf(update("1.1.0"), update("1.2.0")).requiredUpdate())
        val updates = listOf(update("1.9.0", isRequired = true), update("1.10.0", isRequired = true), update("1.11.0"))
        // 1.11.0 is the newest but not required, and 1.10.0 beats 1.9.0 numerically, so it is
        // picked.
        assertEquals("1.10.0", updates.requiredUpdate()?.version)
    }

    @Test
    fun isDownloadCompleteNeedsTheZipSignature() {
        fun complete(bytes: ByteArray?): Boolean {
            // The file name carries the size, so each case gets its own file; the null case names
            // "download-null", which is never written.
            val file = tmp.root.resolve("download-${bytes?.size}")
            bytes?.let { file.writeBytes(it) }
            return service.isDownloadComplete(update("1.1.0"), file.toOkioPath(), FileSystem.SYSTEM)
        }
        assertFalse(complete(null))
        assertFalse(complete(byteArrayOf()))
        // Three of the four signature bytes are not enough.
        assertFalse(complete(byteArrayOf(0x50, 0x4B, 0x03)))
        assertFalse(complete("#!/bin/sh\n".toByteArray()))
        assertTrue(complete(byteArrayOf(0x50, 0x4B, 0x03, 0x04, 0)))
    }

    @Test
    fun trackerClampsThePercentage() {
        val tracker = DownloadProgressTracker()
        tracker.updateProgress(percentage = 105, totalBytes = 10, downloadedBytes = 12)
        // Downloaded bytes above the total are kept as given; only the percentage is clamped.
        assertEquals(DownloadProgress.Downloading(100, 10, 12), tracker.current())
    }
}
