package com.valdaro.xq.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

const val TIPO_INSTITUCIONES = "instituciones"
const val TIPO_TURNOS = "turnos"
const val TIPO_DIVISIONES = "divisiones"
const val TIPO_ASIGNATURAS = "asignaturas"
const val TIPO_ALUMNOS = "alumnos"

/**
 * Holds the five TIPO constants in the same order as the ShareBundle lists.
 */
val SHARED_KINDS: List<String> = listOf(
    TIPO_INSTITUCIONES,
    TIPO_TURNOS,
    TIPO_DIVISIONES,
    TIPO_ASIGNATURAS,
    TIPO_ALUMNOS,
)

/**
 * Every member has a default body, so an implementation overrides only what it supports;
 * unimplemented calls yield empty results, null or NotAvailable rather than throwing.
 */
interface SharingRepository {

    // ---- Búsqueda ----
    suspend fun buscarUsuario(email: String): UsuarioLookup = UsuarioLookup(existe = false)

    // ---- Escritura ----
    /** Envía una invitación. Sin implementación devuelve null. */
    suspend fun enviarInvitacion(
        sender: ShareUser,
        destinatario: UsuarioLookup,
        modo: ShareMode,
        institucion: String,
        resumen: String,
        bundle: ShareBundle,
    ): String? = null

    // ---- Escucha ----
    fun observeNotificaciones(uid: String): Flow<List<NotificacionRecord>> = emptyFlow()

    // ---- Acciones sobre invitaciones ----
    suspend fun rechazarInvitacion(me: ShareUser, notif: NotificacionRecord): AcceptOutcome? = null
    // Unlike rejection, acceptance never returns null; the default reports
    // NotAvailable("no-disponible").
    suspend fun aceptarInvitacion(me: ShareUser, notif: NotificacionRecord, existingInstLabels: Set<String>): AcceptOutcome =
        AcceptOutcome.NotAvailable("no-disponible")

    // ---- Dejar de compartir / colaborar ----
    suspend fun dejarDeCompartir(me: ShareUser, espacio: EspacioInfo, enviarCopia: Boolean): ShareBundle = ShareBundle()
    // Without an implementation an empty bundle comes back whatever conservarCopia says.
    suspend fun dejarDeColaborar(
        me: ShareUser, espacio: EspacioInfo, conservarCopia: Boolean, existingInstLabels: Set<String>,
    ): ShareBundle = ShareBundle()
    /** Lee los ids de los espacios del usuario; sin implementación devuelve una lista vacía. */
    suspend fun fetchEspacioIds(uid: String): List<String> = emptyList()
    /** Espacios colaborativos del usuario; sin implementación no emite nada. */
    fun observeEspacios(uid: String): Flow<List<EspacioInfo>> = emptyFlow()
    /** Lee el bundle de un espacio. */
    fun observeEspacio(espacioId: String): Flow<ShareBundle> = emptyFlow()

    // ---- Gestión de la bandeja ----
    suspend fun crearAviso(uid: String, titulo: String, mensaje: String) {}
    suspend fun marcarLeida(uid: String, notifId: String) {}
    suspend fun marcarTodasLeidas(uid: String, notifIds: List<String>) {}
    suspend fun eliminarNotificacion(uid: String, notifId: String) {}
}
