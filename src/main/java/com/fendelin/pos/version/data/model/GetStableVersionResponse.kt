package com.fendelin.pos.version.data.model

import kotlinx.serialization.Serializable

/** Body of `GET /api/versions/get-stable/{softwareCode}/{currentVersion}`. */
@Serializable
data class GetStableVersionResponse(
    val data: List<VersionData>,
)
