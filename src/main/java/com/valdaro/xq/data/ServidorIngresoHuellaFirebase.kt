/*
 * Calls Firebase callable functions in the us-central1 region to link and unlink a device key, and
 * to sign in with a fingerprint challenge. Every call goes through llamar, which awaits the task
 * and requires the response data to be a map. Sign-in takes two calls: desafio fetches a challenge
 * string, then ingresar sends it with firma and returns the token field.
 */
package com.valdaro.xq.data

import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.tasks.await

/**
 * Implementación contra las Cloud Functions `registrarIngresoHuella` /
 * `quitarIngresoHuella` / `desafioIngresoHuella` / `ingresarConHuella`.
 */
class ServidorIngresoHuellaFirebase : ServidorIngresoHuella {
    /**
     * Lazy, so the Firebase instance is obtained on the first call rather than at construction.
     */
    private val functions by lazy { FirebaseFunctions.getInstance("us-central1") }

    private suspend fun llamar(nombre: String, datos: Map<String, Any>): Map<*, *> {
        val result = functions.getHttpsCallable(nombre).call(datos).await()
        // A null or non-map response throws IllegalStateException via error().
        return result.data as? Map<*, *> ?: error("Respuesta inválida de $nombre")
    }

    /**
     * The response map is discarded, so only a thrown failure is reported.
     */
    override suspend fun vincular(deviceId: String, llavePublica: String) {
        llamar(
            "registrarIngresoHuella",
            mapOf("deviceId" to deviceId, "llavePublica" to llavePublica),
        )
    }

    override suspend fun desvincular() {
        llamar("quitarIngresoHuella", emptyMap())
    }

    override suspend fun desafio(uid: String, deviceId: String): String {
        val data = llamar(
            "desafioIngresoHuella",
            mapOf("uid" to uid, "deviceId" to deviceId),
        )
        // A missing or non-string desafio key throws rather than yielding an empty challenge.
        return data["desafio"] as? String ?: error("Respuesta sin desafío")
    }

    override suspend fun ingresar(
        uid: String,
        deviceId: String,
        desafio: String,
        firma: String,
    ): String {
        val data = llamar(
            "ingresarConHuella",
            mapOf(
                "uid" to uid,
                "deviceId" to deviceId,
                "desafio" to desafio,
                "firma" to firma,
            ),
        )
        return data["token"] as? String ?: error("Respuesta sin token")
    }
}
