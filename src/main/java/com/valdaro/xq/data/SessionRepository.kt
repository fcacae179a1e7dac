package com.valdaro.xq.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Repositorio de la sesión de la app. Las implementaciones por omisión
 * no hacen nada y devuelven resultados vacíos.
 */
interface SessionRepository {
    /**
     * The only member without a default body.
     */
    val deviceId: String

    /** ID con el que se amarra el token; por omisión, el del dispositivo. */
    suspend fun tokenDeviceId(): String? = deviceId

    /**
     * Overloads delegate downward, so overriding this form alone also serves calls with a role or
     * a session to close. Both extra arguments are then dropped.
     */
    suspend fun activateThisDevice(): MobileSessionResult = MobileSessionResult()

    suspend fun activateThisDevice(registrationRole: String?): MobileSessionResult =
        activateThisDevice()

    /** Por omisión ignora [cerrarSesion] y reintenta como la forma anterior. */
    suspend fun activateThisDevice(
        registrationRole: String?,
        cerrarSesion: String?,
    ): MobileSessionResult = activateThisDevice(registrationRole)

    /** Lista las sesiones abiertas de la cuenta. */
    suspend fun listarSesiones(): SesionesAbiertas = SesionesAbiertas()

    /** Cierra una sesión por su [id]; devuelve la lista actualizada. */
    suspend fun cerrarSesion(id: String): SesionesAbiertas = SesionesAbiertas()

    /** Escucha el dispositivo activo de la cuenta [uid]. */
    fun observeActiveDevice(uid: String): Flow<ActiveMobileDevice?> = emptyFlow()
}
