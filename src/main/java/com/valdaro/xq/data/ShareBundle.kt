package com.valdaro.xq.data

/** Snapshot completo de instituciones, turnos, divisiones, asignaturas y alumnos. */
data class ShareBundle(
    val instituciones: List<InstitucionRecord> = emptyList(),
    val turnos: List<TurnoRecord> = emptyList(),
    val divisiones: List<DivisionRecord> = emptyList(),
    val asignaturas: List<AsignaturaRecord> = emptyList(),
    val alumnos: List<AlumnoRecord> = emptyList(),
)
