/*
 * Bundles publishing options with defaults: programar off, publicarEn null, avisar and cargarNota
 * on.
 */
package com.valdaro.xq.ui.main

data class PublicacionCorreccionTp(
    val programar: Boolean = false,
    val publicarEn: Long? = null,
    val avisar: Boolean = true,
    val cargarNota: Boolean = true,
)
