/*
 * Fetches a stable-version response for a software code and current version through a Ktor HTTP
 * client.
 */
package com.fendelin.pos.version.data.api

import com.fendelin.pos.version.data.model.GetStableVersionResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

class VersionApi(
    private val client: HttpClient,
    private val baseUrl: String
) {
    suspend fun getStableVersion(softwareCode: String, currentVersion: String): GetStableVersionResponse {
        // Trailing slashes are trimmed from baseUrl so the joined path never starts with a double
        // slash.
        return client.get("${baseUrl.trimEnd('/')}/api/versions/get-stable/$softwareCode/$currentVersion").body()
    }
}
