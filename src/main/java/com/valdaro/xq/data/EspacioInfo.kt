package com.valdaro.xq.data

/**
 * Espacio compartido entre docentes.
 * [miembros] son los UIDs que ya se unieron; [invitados] son los UIDs invitados que todavía no se
 * unieron (quedan "pendientes").
 * [participantes] mapea UIDs a su nombre y email, para mostrarlos por nombre en la UI en vez de UIDs
 * largos; un UID puede no tener entrada.
 * [invitaciones] mapea uid → espacioId.
 */
data class EspacioInfo(
    val id: String,
    val ownerUid: String,
    val miembros: List<String>,
    val invitados: List<String>,
    val nombre: String,
    val institucion: String,
    val participantes: Map<String, EspacioParticipante> = emptyMap(),
    val invitaciones: Map<String, String> = emptyMap()
) {
    /** Nombre con el que se muestra a un participante del espacio; "otro docente" si no tiene nombre ni email. */
    fun participanteNombre(uid: String): String =
        participantes[uid]?.let { it.nombre.ifBlank { it.email }.takeIf { s -> s.isNotBlank() } } ?: "otro docente"

    /** Otros docentes del espacio (sin incluirme); los pendientes también cuentan. */
    fun otros(myUid: String): List<String> = (miembros + invitados).distinct().filter { it != myUid }
}
