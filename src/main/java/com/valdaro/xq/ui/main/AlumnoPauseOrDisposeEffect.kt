/*
 * Gives a Compose resume/pause lifecycle effect the result object it must return, which runs when
 * the lifecycle pauses or the effect leaves composition.
 */
package com.valdaro.xq.ui.main

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class AlumnoPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to do on pause or dispose.
    }
}
