package com.fendelin.pos.version.data.model

import com.fendelin.pos.version.domain.entity.UpdateInfo

/**
 * Every VersionData mapped here is reported as an available update, so isAvailable is fixed to
 * true rather than read from the source.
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
