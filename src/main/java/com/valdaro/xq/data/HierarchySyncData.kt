/*
 * Groups four record lists into one value, and any list left out defaults to empty.
 */
package com.valdaro.xq.data

data class HierarchySyncData(
    val instituciones: List<InstitucionRecord> = emptyList(),
    val turnos: List<TurnoRecord> = emptyList(),
    val divisiones: List<DivisionRecord> = emptyList(),
    val asignaturas: List<AsignaturaRecord> = emptyList()
)
