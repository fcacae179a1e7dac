/*
 * Holds one direct message: contact, title, body, creation-time text and read flag, with two
 * defaulted contact fields.
 */
package com.valdaro.xq.ui.main

data class MensajeDirectoRecord(
    val id: String,
    val direccion: String,
    val contactoNombre: String,
    val contactoEmail: String,
    val titulo: String,
    val cuerpo: String,
    val createdAt: String,
    val leido: Boolean,
    val contactoUid: String = "",
    val contactoRol: String = "docente"
)
