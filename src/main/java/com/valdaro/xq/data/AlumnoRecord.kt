/*
 * Holds one student's data as an immutable value; changed versions come from the copy function
 * Kotlin generates for data classes.
 */
package com.valdaro.xq.data

/**
 * Only id, dni and nombre are required; the rest have defaults, for example asisTot 100 and
 * definitiva "S/C".
 */
data class AlumnoRecord(
    val id: String, 
    val dni: String, 
    val nombre: String, 
    val asisMat: String = "-", 
    val asisTot: Int = 100, 
    val definitiva: String = "S/C",
    val institucion: String = "",
    val turno: String = "",
    val division: String = "",
    val curso: String = "",
    val materia: String = "",
    val asistenciaPorFecha: Map<String, String> = emptyMap(),
    val evaluaciones: Map<String, EvaluacionNota> = emptyMap(),
    val espacioId: String? = null
)
