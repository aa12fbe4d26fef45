package com.fendelin.pos.version.di

import com.fendelin.pos.version.presentation.install.IVersionInstaller
import com.fendelin.pos.version.presentation.install.VersionInstaller
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Desktop (JVM) Platform Koin Module
 * Provides CIO Engine for Ktor,
 * and VersionInstaller  (bind ทั้ง concrete type และ interface).
 */
internal fun versionKitDesktopModule(): Module = module {

    // ── Ktor Engine ───────────────────────────────────────────────────────
    single<HttpClientEngine>(versionKitQualifier) { CIO.create() }

    // ── VersionInstaller (JVM-only) — expose via interface ─────────────────
    single<VersionInstaller> {
        // VersionInstaller is registered once as a single, so every lookup shares the same
        // instance.
        VersionInstaller()
    }
    // The interface binding resolves the concrete single, so both lookups return one shared
    // installer instead of two separate instances.
    single<IVersionInstaller> {
        get<VersionInstaller>()
    }
}
