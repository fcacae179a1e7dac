package com.valdaro.xq.data

/** Conteos de turnos, divisiones, asignaturas y alumnos. */
data class ShareConteo(val turnos: Int, val divisiones: Int, val asignaturas: Int, val alumnos: Int)
