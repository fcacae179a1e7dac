/*
 * Holds one IntentoMultiple together with the uid and nombre it belongs to.
 */
package com.valdaro.xq.ui.main

data class ResultadoMultiple(
    val uid: String,
    val nombre: String,
    val intento: IntentoMultiple
)
