/*
 * Pairs a string id with a float x, y position.
 */
package com.valdaro.xq.ui.main

data class PinTp(
    val id: String,
    val x: Float,
    val y: Float
)
