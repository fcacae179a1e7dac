package com.valdaro.xq.ui.main

// Un punto del trazo con su posición y su presión.
data class MuestraTp(val x: Float, val y: Float, val presion: Float = 0.5f)
