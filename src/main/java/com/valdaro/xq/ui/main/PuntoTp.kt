/*
 * Pairs a titulo and a nota, both defaulting to empty strings.
 */
package com.valdaro.xq.ui.main

data class PuntoTp(
    val titulo: String = "",
    val nota: String = ""
)
