package com.valdaro.xq.data

/** Estadísticas de los alumnos de un curso. */
data class CourseStats(
    val totalAlumnos: Int = 0,
    val promedioAsistencia: Double = 0.0,
    val alumnosConDni: Int = 0,
    val alumnosSinDni: Int = 0
)
