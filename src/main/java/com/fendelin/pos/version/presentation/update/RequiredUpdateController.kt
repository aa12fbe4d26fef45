package com.fendelin.pos.version.presentation.update

import com.fendelin.pos.version.domain.entity.UpdateInfo
import com.fendelin.pos.version.domain.entity.requiredUpdate
import com.fendelin.pos.version.domain.error.Result
import com.fendelin.pos.version.domain.error.VersionError
import com.fendelin.pos.version.domain.usecase.DownloadProgress
import com.fendelin.pos.version.domain.usecase.DownloadProgressTracker
import com.fendelin.pos.version.presentation.VersionChecker
import com.fendelin.pos.version.presentation.install.InstallOutcome
import com.fendelin.pos.version.presentation.install.platformInstallOutcomes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okio.FileSystem
import okio.Path

/**
 * Orchestrates the mandatory-update flow behind [RequiredUpdateState].
 *
 * Owns its own supervised [CoroutineScope] so the in-flight check/download is
 * cancellable without taking down the injection scope.
 *
 * After an install handoff the controller cannot tell whether the OS prompt was
 * accepted, so on the next return to the foreground (via [onAppForegrounded])
 * it re-arms to [UpdateStage.Downloaded] with the downloaded file so the user
 * can install again.
 */
class RequiredUpdateController(
    private val scope: CoroutineScope,
    internal val versionChecker: VersionChecker,
    private val currentVersion: String,
    internal val cacheDir: Path,
    softwareCode: String? = null,
    internal val fileSystem: FileSystem = FileSystem.SYSTEM,
    private val autoInstall: Boolean = true,
    /**
     * Period for the background re-check after a check finds no required update
     * or fails. `null` disables it.
     */
    private val recheckIntervalMs: Long? = DEFAULT_RECHECK_INTERVAL_MS,
    /**
     * Install async-outcome signal. The secondary constructor binds it to
     * [platformInstallOutcomes].
     */
    private val installOutcomes: Flow<InstallOutcome>,
) {
    constructor(
        scope: CoroutineScope,
        versionChecker: VersionChecker,
        currentVersion: String,
        cacheDir: Path,
        softwareCode: String? = null,
        fileSystem: FileSystem = FileSystem.SYSTEM,
        autoInstall: Boolean = true,
        recheckIntervalMs: Long? = DEFAULT_RECHECK_INTERVAL_MS,
    ) : this(
        scope,
        versionChecker,
        currentVersion,
        cacheDir,
        softwareCode,
        fileSystem,
        autoInstall,
        recheckIntervalMs,
        platformInstallOutcomes,
    )

    /**
     * Resolved once at init and used for every check call; honors the
     * explicit [softwareCode], else the [VersionChecker]'s
     * configured default. Fails fast if neither is available.
     */
    private val softwareCode: String = softwareCode
        ?: versionChecker.defaultSoftwareCode
        ?: error("softwareCode not provided and VersionKitConfig.softwareCode is null")

    /**
     * Supervised child of [scope]: cancelling it (in [close]) stops only this
     * controller's work, while cancelling [scope] still cancels it.
     */
    private val controllerScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))

    internal val _state = MutableStateFlow<RequiredUpdateState>(RequiredUpdateState.Checking)
    val state: StateFlow<RequiredUpdateState> = _state.asStateFlow()

    /**
     * The file handed to the installer, used to re-arm [UpdateStage.Downloaded]
     * when the app returns to the foreground after an install handoff.
     */
    private var lastDownloadedFile: Path? = null

    /** Tracker of the download in flight. */
    private var downloadTracker: DownloadProgressTracker? = null

    private var checkJob: Job? = null
    private var downloadJob: Job? = null
    internal var recheckJob: Job? = null

    /**
     * check() runs before the outcome collector starts; both are launched in controllerScope, so
     * neither blocks construction.
     */
    init {
        check()
        observeInstallOutcomes()
    }

    /** Mirror install async outcomes into the stage for the installing feedback. */
    private fun observeInstallOutcomes() {
        controllerScope.launch {
            installOutcomes.collect(InstallOutcomeCollector(this@RequiredUpdateController))
        }
    }

    /** Check for a new version. Safe to call to re-check. */
    fun check() {
        // Clears all download and recheck state so a new check never resumes with the file or
        // tracker of an earlier update.
        checkJob?.cancel()
        downloadJob?.cancel()
        downloadJob = null
        downloadTracker = null
        lastDownloadedFile = null
        recheckJob?.cancel()
        recheckJob = null
        checkJob = controllerScope.launch {
            _state.value = RequiredUpdateState.Checking
            val result = versionChecker.check(softwareCode, currentVersion)
            // A later check() cancels this job while versionChecker.check may still return a
            // result; bailing out here keeps a stale result from overwriting the newer Checking
            // state.
            if (!isActive) return@launch
            when (result) {
                is Result.Success -> {
                    val required = result.value.requiredUpdate()
                    _state.value = if (required != null) {
                        RequiredUpdateState.Required(required, resumeStageFor(required))
                    } else {
                        RequiredUpdateState.NotRequired
                    }
                }
                is Result.Error -> _state.value = RequiredUpdateState.CheckFailed(result.error)
            }
            // Only re-arms the timer when this check ended in NotRequired or CheckFailed; a
            // Required result stops background polling until check() is called again.
            scheduleRecheck()
        }
    }

    /**
     * After a no-update / failed check, re-check in the background on a timer.
     * This does NOT call check(), which would cancel this recheck Job.
     */
    private fun scheduleRecheck() {
        val interval = recheckIntervalMs ?: return
        val current = _state.value
        // A Required state means the user is in the update flow, so no timer is set; this also
        // ends the recheck chain once a recheck finds an update.
        if (current !is RequiredUpdateState.NotRequired && current !is RequiredUpdateState.CheckFailed) return
        recheckJob?.cancel()
        recheckJob = controllerScope.launch {
            delay(interval)
            // Errors leave the state untouched so a transient failure does not replace NotRequired
            // with CheckFailed in the UI.
            when (val result = versionChecker.check(softwareCode, currentVersion)) {
                is Result.Success -> {
                    val required = result.value.requiredUpdate()
                    _state.value = if (required != null) {
                        RequiredUpdateState.Required(required, resumeStageFor(required))
                    } else {
                        RequiredUpdateState.NotRequired
                    }
                }
                is Result.Error -> Unit
            }
            // Reschedules itself from inside the running job; the cancel in scheduleRecheck
            // targets the job that is finishing, which is already past its last suspension point.
            scheduleRecheck()
        }
    }

    /**
     * If a file for [update] is already on disk, start in [UpdateStage.Downloaded]
     * so the user can resume the install immediately instead of re-downloading.
     */
    private fun resumeStageFor(update: UpdateInfo): UpdateStage {
        val existing = versionChecker.existingDownload(update, cacheDir, fileSystem)
        return if (existing != null) {
            // Side effect: records the file so install() and onAppForegrounded can use it without
            // a new download.
            lastDownloadedFile = existing
            UpdateStage.Downloaded(existing)
        } else {
            UpdateStage.Ready
        }
    }

    /** Begin downloading the required update. */
    fun download() {
        val required = _state.value as? RequiredUpdateState.Required ?: return
        // Downloading is allowed only from Ready or Failed, so a tap during Downloaded, Installing
        // or Downloading does nothing.
        if (required.stage !is UpdateStage.Ready && required.stage !is UpdateStage.Failed) return
        // Guards against a second tap arriving before the stage has changed to Downloading.
        if (downloadTracker?.isInProgress() == true) return

        val update = required.update
        val tracker = DownloadProgressTracker().also { downloadTracker = it }
        // Switches to Downloading before the job starts, so the stage check above rejects re-entry
        // immediately.
        setStage(UpdateStage.Downloading(0, 0, 0))

        // Collects the tracker's progress into the stage while the download runs beside it.
        downloadJob = controllerScope.launch { startDownloadJobs(this@RequiredUpdateController, update, tracker) }
    }

    /** Mirrors one download progress value into the stage. */
    internal fun onDownloadProgress(progress: DownloadProgress) {
        when (progress) {
            is DownloadProgress.Downloading ->
                setStage(UpdateStage.Downloading(progress.percentage, progress.downloadedBytes, progress.totalBytes))
            is DownloadProgress.Completed -> {
                lastDownloadedFile = progress.file
                downloadTracker = null
                setStage(UpdateStage.Downloaded(progress.file))
                if (autoInstall) install()
            }
            is DownloadProgress.Failed -> {
                downloadTracker = null
                setStage(UpdateStage.Failed("Tải xuống thất bại: ${progress.error}"))
            }
            is DownloadProgress.Cancelled -> {
                downloadTracker = null
                setStage(UpdateStage.Ready)
            }
            DownloadProgress.Idle -> Unit
        }
    }

    /** Hand the downloaded package to the OS installer. */
    fun install() {
        val file = lastDownloadedFile ?: return
        val required = _state.value as? RequiredUpdateState.Required ?: return
        // Prevents a second installer handoff while one is pending, for example when Completed and
        // the post-download path both trigger auto-install.
        if (required.stage is UpdateStage.Installing) return
        setStage(UpdateStage.Installing)

        controllerScope.launch {
            // The installer call runs off the caller's dispatcher because it may do blocking work.
            when (val result = withContext(Dispatchers.Default) { installDownloadedUpdate(file) }) {
                is Result.Success ->
                    // Handoff succeeded. Remain Installing until the
                    // app returns to the foreground (see onAppForegrounded).
                    Unit
                is Result.Error ->
                    setStage(
                        if (result.error is VersionError.InstallPermissionRequired) {
                            // A separate stage lets the UI send the user to grant the permission;
                            // retry() then calls install() again.
                            UpdateStage.InstallPermissionRequired
                        } else {
                            UpdateStage.Failed(result.error.message)
                        },
                    )
            }
        }
    }

    /**
     * Request the install permission through
     * [VersionChecker.requestInstallPermission].
     */
    fun requestInstallPermission(): Boolean = versionChecker.requestInstallPermission()

    /**
     * Re-check whether the app can install packages.
     * See [VersionChecker.canInstallPackages].
     */
    fun canInstallPackages(): Boolean = versionChecker.canInstallPackages()

    /**
     * If the app returns to the foreground after an install handoff that left the
     * stage as [UpdateStage.Installing], re-arm to [UpdateStage.Downloaded] so the
     * user can install again if it didn't take effect (e.g. cancelled). If the
     * file is no longer known, fall back to Ready.
     */
    fun onAppForegrounded() {
        val required = _state.value as? RequiredUpdateState.Required ?: return
        // Only an install handoff is re-armed; other stages stay as they are when the app comes
        // back.
        if (required.stage !is UpdateStage.Installing) return
        val file = lastDownloadedFile
        setStage(if (file != null) UpdateStage.Downloaded(file) else UpdateStage.Ready)
    }

    internal fun setStage(stage: UpdateStage) {
        // Stage changes are dropped unless the state is Required, so late download or install
        // callbacks cannot resurrect a stage after a re-check moved to Checking or NotRequired.
        val required = _state.value as? RequiredUpdateState.Required ?: return
        _state.value = required.copy(stage = stage)
    }

    /** Single user recovery action wired to the Retry button at any stage. */
    fun retry() {
        when (val current = _state.value) {
            is RequiredUpdateState.CheckFailed -> check()
            is RequiredUpdateState.Required -> when (current.stage) {
                is UpdateStage.Ready, is UpdateStage.Failed -> download()
                is UpdateStage.Downloaded, UpdateStage.InstallPermissionRequired -> install()
                is UpdateStage.Downloading, UpdateStage.Installing -> Unit
            }
            else -> Unit
        }
    }

    /** Cancel any in-flight work and tear down the controller's scope. */
    fun close() {
        // After close the controller cannot be reused, because every later launch lands in a
        // cancelled scope.
        controllerScope.cancel()
    }

    private companion object {
        /** Background check cadence (15 minutes). */
        const val DEFAULT_RECHECK_INTERVAL_MS = 15L * 60L * 1_000L
    }
}
