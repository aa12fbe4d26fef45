package com.fendelin.pos.version.presentation.install

import com.fendelin.pos.version.domain.error.Result
import com.fendelin.pos.version.domain.error.VersionError
import okio.Path
import java.io.IOException

/**
 * Desktop installer: the downloaded package is itself the installer, so it is started as a
 * process in its own folder. How that process ends is reported on [platformInstallOutcomes].
 */
class VersionInstaller : IVersionInstaller {

    override fun install(file: Path): Result<Unit, VersionError> {
        // absoluteFile gives a bare file name a parent, so the process still starts in the file's
        // own folder.
        val installer = file.toFile().absoluteFile
        // Checked first so a missing file is reported as FileNotFound rather than as a start
        // failure.
        if (!installer.isFile) return Result.Error(VersionError.FileNotFound(file.toString()))
        return try {
            // A download arrives without the execute bit, which Linux and macOS need to start it.
            installer.setExecutable(true)
            // The file is run directly with no shell, so a script needs its own interpreter line.
            val process = ProcessBuilder(installer.path)
                .directory(installer.parentFile)
                .inheritIO()
                .start()
            // The exit callback runs off the caller's thread, which is why it emits with the
            // non-suspending tryEmit.
            process.onExit().thenAccept { ended ->
                val code = ended.exitValue()
                installOutcomeEvents.tryEmit(
                    if (code == 0) InstallOutcome.Success
                    else InstallOutcome.Failure("Trình cài đặt kết thúc với mã lỗi $code"),
                )
            }
            // Returned as soon as the process starts, before it exits.
            Result.Success(Unit)
        } catch (e: IOException) {
            Result.Error(VersionError.InstallFailed("Không khởi động được trình cài đặt: ${e.message}"))
        }
    }

    /** Desktop has no install permission to ask for. */
    override fun requestInstallPermission(): Boolean = true

    /**
     * Desktop never blocks installs.
     */
    override fun canInstallPackages(): Boolean = true
}
