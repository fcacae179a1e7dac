package com.valdaro.xq.ui.main

/** Un grado con su cantidad de alumnos. */
data class GradoResumen(val nombre: String, val alumnos: Int)
