/*
 * Holds one notification; only id, tipo and titulo are required, and the rest default to empty,
 * false or null.
 */
package com.valdaro.xq.data

data class NotificacionRecord(
    val id: String,
    val tipo: String,
    val titulo: String,
    val mensaje: String = "",
    val leida: Boolean = false,
    val createdAt: String = "",
    val invitacionId: String? = null,
    val estado: String? = null,
    val modo: String? = null,
    val fromNombre: String? = null,
    val fromEmail: String? = null,
    val pizarraId: String? = null,
    val esAltaAlumnoPizarra: Boolean = false,
) {
    /**
     * Needs both tipo invitacion and estado pendiente; a null estado yields false.
     */
    val isPendingInvitation: Boolean
        get() = tipo == "invitacion" && estado == "pendiente"
}
