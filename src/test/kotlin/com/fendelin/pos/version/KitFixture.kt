package com.fendelin.pos.version

import com.fendelin.pos.version.di.VersionKitConfig
import com.fendelin.pos.version.di.versionKitModule
import com.fendelin.pos.version.presentation.VersionChecker
import com.fendelin.pos.version.presentation.update.RequiredUpdateController
import com.fendelin.pos.version.presentation.update.RequiredUpdateState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.koin.dsl.koinApplication
import stubs.UpdateServerStub
import java.io.File

/**
 * A releases folder that the test writes, the stubs/ server over it on a free port, and the kit
 * built as a host builds it, with a controller on the Swing main dispatcher.
 */
class KitFixture(root: File) {
    /**
     * The stub server serves from this folder, and each test gets a fresh one.
     */
    private val releasesDir = File(root, "releases").apply { mkdirs() }
    val cacheDir = File(root, "cache").toOkioPath()
    private val releases = mutableListOf<Pair<String, Boolean>>()
    /**
     * Nullable so stopServer can mark it stopped; at construction it is always running.
     */
    private var server: UpdateServerStub? = UpdateServerStub(releasesDir)
    /**
     * The port is fixed here, and startServer reuses it, so checkers built earlier still reach the
     * restarted server.
     */
    val baseUrl = "http://localhost:${server!!.port}"
    /**
     * SupervisorJob keeps one failing controller job from cancelling the others on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Adds a release whose file is a script installer that marks installed.txt and exits [exitCode]. */
    fun release(version: String, required: Boolean, exitCode: Int = 0, padding: Int = 0) {
        // The script appends to installed.txt beside itself; padding adds comment bytes only to
        // make the file larger.
        File(releasesDir, fileName(version)).writeText(
            "#!/bin/sh\necho \"installed $version\" >> \"\$(dirname \"\$0\")/installed.txt\"\nexit $exitCode\n" +
                "#".repeat(padding),
        )
        // Releases accumulate, and every call rewrites the manifest with all of them.
        releases += version to required
        val manifest = buildJsonObject {
            putJsonArray("releases") {
                releases.forEach { (v, isRequired) ->
                    add(buildJsonObject {
                        put("softwareCode", "POS")
                        put("version", v)
                        put("isRequired", isRequired)
                        put("releaseNote", "note $v")
                        put("description", "POS $v")
                        put("releaseDate", "2026-12-01")
                        put("platform", "desktop")
                        put("fileName", fileName(v))
                    })
                }
            }
        }
        File(releasesDir, "manifest.json").writeText(manifest.toString())
    }

    fun releaseFile(version: String) = File(releasesDir, fileName(version))

    fun fileName(version: String) = "pos-$version.sh"

    fun stopServer() {
        server?.stop()
        server = null
    }

    fun startServer() {
        server = UpdateServerStub(releasesDir, baseUrl.substringAfterLast(':').toInt())
    }

    /**
     * A private koinApplication rather than startKoin, so each checker gets its own container and
     * tests do not clash over global Koin.
     */
    fun checker(softwareCode: String? = "POS"): VersionChecker =
        koinApplication { modules(versionKitModule(VersionKitConfig(baseUrl, softwareCode))) }.koin.get()

    fun controller(
        currentVersion: String = "1.0.0",
        autoInstall: Boolean = false,
        recheckIntervalMs: Long? = null,
    ) = RequiredUpdateController(
        scope = scope,
        versionChecker = checker(),
        currentVersion = currentVersion,
        cacheDir = cacheDir,
        autoInstall = autoInstall,
        recheckIntervalMs = recheckIntervalMs,
    )

    /**
     * The scope is cancelled before the server stops, so no controller job outlives the server.
     */
    fun close() {
        scope.cancel()
        stopServer()
    }
}

/** Gives each test a fresh [KitFixture] in a temporary folder, closed after the test. */
abstract class KitTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Lazy because tmp.root exists only after the rule has run, not while the test object is
     * constructed.
     */
    protected val kit by lazy { KitFixture(tmp.root) }

    @After
    fun closeKit() = kit.close()
}

/** Runs a test body on the main dispatcher, as the host's UI calls the controller. */
fun onMain(block: suspend CoroutineScope.() -> Unit) = runBlocking(Dispatchers.Main) { withTimeout(60_000) { block() } }

suspend fun RequiredUpdateController.await(predicate: (RequiredUpdateState) -> Boolean) = state.first(predicate)

suspend fun RequiredUpdateController.awaitRequired(predicate: (RequiredUpdateState.Required) -> Boolean = { true }) =
    state.first { it is RequiredUpdateState.Required && predicate(it) } as RequiredUpdateState.Required

/** Waits for the required update, then starts its download as the user's tap would. */
suspend fun RequiredUpdateController.downloadRequired() = apply {
    // Waits for Required first so that download has an update to act on.
    awaitRequired()
    download()
}

suspend fun awaitFile(file: File) {
    // Polls every 50 ms with no limit of its own; onMain's 60-second timeout bounds it.
    while (!file.exists()) delay(50)
}
