package com.valdaro.xq.ui.main

import android.util.Base64
import com.google.firebase.Firebase
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.functions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import kotlin.collections.emptyList
import java.util.concurrent.CancellationException

// Envío de sugerencias ([enviarSugerencia]) + gestión de las capturas del
// formulario.
//
// La función lee/escribe `capturasSugerencia`, `isSendingSugerencia` y
// `revisionBorradorSugerencia`, y limpia `capturasSugerencia` al terminar.
//
// Toda escritura en _dashboardState va con guarda del uid fuente.

/**
 * Envía una contribución del usuario (sugerencia o reclamo) a Cloud Functions.
 *
 * @param onEnviada callback que se ejecuta SOLO si el envío fue exitoso Y el
 *   borrador sigue siendo el mismo (controlado vía `revisionBorradorSugerencia`).
 */
suspend fun MainScreenViewModel.enviarSugerenciaBlock(
    categoria: String,
    texto: String,
    state: XqDashboardState,
    revision: Int,
    onEnviada: () -> Unit
) {
    try {
        val data = hashMapOf<String, Any>(
            "categoria" to categoria,
            "descripcion" to texto,
            "acceptedTerms" to true,
            "origen" to "android"
        )
        // Las capturas adjuntas se preparan fuera del hilo principal; sin
        // adjuntos el payload no lleva la clave "capturas". Cada una viaja en Base64, porque la
        // llamada solo lleva datos JSON.
        if (state.capturasSugerencia.isNotEmpty()) {
            val capturas = withContext(Dispatchers.Default) {
                state.capturasSugerencia.map { Base64.encodeToString(it, Base64.NO_WRAP) }
            }
            data["capturas"] = capturas
        }

        // Guard de sesión, antes de la llamada de red.
        if (_dashboardState.value.uid != state.uid) return

        val functions = Firebase.functions("us-central1")
        val resultado = functions
            .getHttpsCallable("enviarSugerencia")
            .call(data)
            .await()

        // The session can change during the network call, so the uid is checked again and another
        // user's state is never touched. The early return still runs the finally block.
        if (_dashboardState.value.uid != state.uid) return

        // Confirmación con el cupo restante.
        val respuesta = resultado.data as? Map<*, *>
        val restantes = (respuesta?.get("restantesHoy") as? Number)?.toInt()
        // A missing or non-numeric restantesHoy gives no suffix. Zero or below reports the daily
        // limit, and 3 gives " Podés enviar 3 más hoy."
        val sufijoCupo = when {
            restantes == null -> ""
            restantes <= 0 -> " Ya enviaste las 5 sugerencias de hoy."
            restantes == 1 -> " Podés enviar 1 más hoy."
            else -> " Podés enviar $restantes más hoy."
        }

        // If the draft was edited while sending, its attachments are kept and onEnviada is
        // skipped. The thanks message is still shown.
        if (revisionBorradorSugerencia == revision) {   // compara Int, NUNCA `===`
            // El borrador no cambió: se limpian sus capturas.
            _dashboardState.update { it.copy(capturasSugerencia = emptyList()) }
            onEnviada()
        }
        setFeedback("¡Gracias! Recibimos tu sugerencia.$sufijoCupo", isError = false)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops normally instead of showing an error
        // message.
        throw e
    } catch (e: Exception) {
        if (_dashboardState.value.uid == state.uid) {
            // INTERNAL errors and blank messages fall back to the generic text.
            val mensaje = (e as? FirebaseFunctionsException)
                ?.let { if (it.code == FirebaseFunctionsException.Code.INTERNAL) null else it.message }
                ?.takeIf { it.isNotBlank() }
                ?: "No se pudo enviar la sugerencia. Revisá tu conexión y probá de nuevo."
            setFeedback(mensaje, isError = true)
        }
    } finally {
        // Al terminar, siempre se baja el flag de envío de la sesión fuente.
        _dashboardState.update { actual ->
            if (actual.uid == state.uid) {
                actual.copy(isSendingSugerencia = false)
            } else {
                actual
            }
        }
    }
}
