/*
 * Tracks a required update's progress: ready, downloading with percentage and byte counts,
 * downloaded to a path, installing, awaiting install permission, or failed with a message.
 */
package com.fendelin.pos.version.presentation.update

import okio.Path

sealed interface UpdateStage {
    data object Ready : UpdateStage

    data class Downloading(
        val percentage: Int,
        val downloadedBytes: Long,
        val totalBytes: Long,
    ) : UpdateStage

    data class Downloaded(
        val file: Path,
    ) : UpdateStage

    data object Installing : UpdateStage

    data object InstallPermissionRequired : UpdateStage

    data class Failed(
        val message: String,
    ) : UpdateStage
}
