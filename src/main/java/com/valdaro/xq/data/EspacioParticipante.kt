package com.valdaro.xq.data

/** Identificación visible de un docente dentro de un espacio compartido. */
data class EspacioParticipante(
    val nombre: String,
    val email: String
)
