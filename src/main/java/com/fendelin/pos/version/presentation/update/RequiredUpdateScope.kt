package com.fendelin.pos.version.presentation.update

import com.fendelin.pos.version.domain.entity.UpdateInfo

/**
 * The ways a Composable inside the gated area can drive the forced-update flow.
 */
interface RequiredUpdateScope {

    val update: UpdateInfo

    val stage: UpdateStage

    /** Starts downloading the update. */
    fun download()

    /** Hands an already-downloaded update to the installer. */
    fun install()

    /**
     * Signatures say nothing about state preconditions; behaviour per stage is left to the
     * implementation.
     */
    fun retry()

    /** Requests the install-packages permission. */
    fun requestInstallPermission(): Boolean

    /** Whether the app currently holds the install-packages grant. */
    fun canInstallPackages(): Boolean
}
