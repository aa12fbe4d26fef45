package com.fendelin.pos.version.di

import com.fendelin.pos.version.data.api.VersionApi
import com.fendelin.pos.version.data.datasource.IVersionRemoteDataSource
import com.fendelin.pos.version.data.datasource.VersionRemoteDataSource
import com.fendelin.pos.version.data.repository.VersionRepository
import com.fendelin.pos.version.domain.repository.IVersionRepository
import com.fendelin.pos.version.domain.service.IVersionService
import com.fendelin.pos.version.domain.service.VersionService
import com.fendelin.pos.version.domain.usecase.CheckUpdateUseCase
import com.fendelin.pos.version.presentation.VersionChecker
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** Keeps the kit's HTTP engine and client apart from any the host registers. */
internal val versionKitQualifier = named("versionKit")

/**
 * The kit's Koin module; a host starts Koin with it and gets [VersionChecker].
 */
fun versionKitModule(config: VersionKitConfig): Module = module {
    // The engine fetched under versionKitQualifier below has to be bound by an included module, or
    // resolving the client fails.
    includes(versionKitDesktopModule())

    single { config }
    single(versionKitQualifier) {
        HttpClient(get<HttpClientEngine>(versionKitQualifier)) {
            // A non-success status is a failure for every call, not a body to decode.
            expectSuccess = true
            // Extra fields in the server's JSON are skipped instead of failing the decode.
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        }
    }
    single { VersionApi(get(versionKitQualifier), config.baseUrl) }
    // Uses the same qualified client as VersionApi, so downloads also treat a non-success status
    // as a failure.
    single<IVersionRemoteDataSource> { VersionRemoteDataSource(get(), get(versionKitQualifier), config.baseUrl) }
    single<IVersionRepository> { VersionRepository(get()) }
    single<IVersionService> { VersionService() }
    single { CheckUpdateUseCase(get(), get()) }
    // The installer is resolved by type, so some included module must bind IVersionInstaller.
    single { VersionChecker(get(), get(), get(), get(), get()) }
}
