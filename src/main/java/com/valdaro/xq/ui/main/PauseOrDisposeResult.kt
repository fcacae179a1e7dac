package com.valdaro.xq.ui.main

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Pause/dispose result bound to a resume-pause scope; running it changes nothing.
 */
public class PauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    public override fun runPauseOrOnDisposeEffect() {
        // Nothing is released when the section pauses or leaves composition.
        val owner: LifecycleOwner = scope
    }
}
