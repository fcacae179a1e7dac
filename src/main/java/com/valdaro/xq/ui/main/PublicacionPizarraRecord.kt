package com.valdaro.xq.ui.main

/** Publicación de la pizarra. */
data class PublicacionPizarraRecord(
    val id: String,
    val docenteNombre: String,
    val titulo: String,
    val cuerpo: String,
    val createdAt: String,
    val asignatura: String?,
    val propia: Boolean,
)
