package com.fendelin.pos.version.presentation.update

import androidx.compose.runtime.Composable

// No-op on desktop.
@Composable
internal fun BlockSystemBack() {
}
