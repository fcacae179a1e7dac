/*
 * Holds one stroke: a color and its ordered list of samples.
 */
package com.valdaro.xq.ui.main

data class TrazoTp(
    val color: LapizTp,
    val puntos: List<MuestraTp>
)
