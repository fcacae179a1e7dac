package com.valdaro.xq.ui.main

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Cierre de un efecto de reanudación que no hace nada al pausar o al salir de la composición. */
private fun LifecycleResumePauseEffectScope.sinAccionAlPausar(): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose { }
