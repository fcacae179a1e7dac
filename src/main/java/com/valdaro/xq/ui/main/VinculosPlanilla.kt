/*
 * Pairs a destination course and a nullable pizarraId with its list of VinculoAlumnoPlanilla rows.
 */
package com.valdaro.xq.ui.main

data class VinculosPlanilla(
    val curso: CursoDestinoOption,
    val pizarraId: String?,
    val filas: List<VinculoAlumnoPlanilla>,
)
