@file:JvmName("SeguridadKt")

package com.valdaro.xq.seguridad

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * El control de bloqueo llega por CompositionLocal. `null` = sin control
 * instalado.
 */
val LocalControlBloqueo = staticCompositionLocalOf<ControlBloqueo?> { null }

/**
 * El ingreso con huella llega por CompositionLocal. `null` = sin seguridad
 * instalada.
 */
val LocalIngresoHuella = staticCompositionLocalOf<IngresoConHuella?> { null }
