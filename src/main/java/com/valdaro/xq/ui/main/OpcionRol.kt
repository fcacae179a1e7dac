package com.valdaro.xq.ui.main

// Opción de rol: clave, etiqueta y detalle.
data class OpcionRol(val clave: String, val titulo: String, val detalle: String)

/** Los roles que puede elegir una cuenta nueva; la clave es la que se guarda en el perfil. */
val OPCIONES_ROL = listOf(
    OpcionRol("docente", "Docente", "Cargo mis cursos, alumnos, notas y asistencia."),
    OpcionRol("alumno", "Alumno/a", "Me uno a las pizarras de mis docentes con su código."),
    OpcionRol("preceptor", "Preceptor/a", "Acompaño los cursos y su asistencia."),
    OpcionRol("directivo", "Directivo/a", "Sigo los cursos de la institución."),
)
