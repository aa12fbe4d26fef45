/*
 * Describes one release record as the update server sends it and converts it into the domain
 * UpdateInfo that the rest of the program uses. The conversion is the only logic here.
 */
package com.fendelin.pos.version.data.model

import com.fendelin.pos.version.domain.entity.UpdateInfo
import kotlinx.serialization.Serializable

/** One release as the update server sends it; JSON keys are the property names. */
@Serializable
data class VersionData(
    val id: String,
    val version: String,
    val releaseDate: String,
    val softwareName: String,
    val platform: String,
    val fileId: String,
    val filePath: String,
    val fileSize: Long,
    val isDownloadable: Boolean,
    val releaseNote: String,
    val description: String,
    val isRequired: Boolean,
)

/**
 * Every field is copied by name, and isAvailable is fixed to true because VersionData has no field
 * to take it from. So any converted server record counts as an available update.
 */
fun VersionData.toUpdateInfo() = UpdateInfo(
    isAvailable   = true,
    id            = id,
    version       = version,
    releaseDate   = releaseDate,
    softwareName  = softwareName,
    platform      = platform,
    fileId        = fileId,
    filePath      = filePath,
    fileSize      = fileSize,
    isDownloadable = isDownloadable,
    releaseNote   = releaseNote,
    description   = description,
    isRequired    = isRequired,
)
