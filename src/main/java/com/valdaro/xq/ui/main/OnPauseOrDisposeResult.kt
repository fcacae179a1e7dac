/*
 * Lifecycle resume/pause effect result whose cleanup step is empty, so pausing or disposing the
 * effect does nothing.
 */
package com.valdaro.xq.ui.main

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class OnPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nada que liberar al pausar o descartar.
    }
}
