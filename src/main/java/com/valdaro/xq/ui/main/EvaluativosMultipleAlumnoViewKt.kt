/*
 * Runs the student side of a multiple-choice evaluation: starting or continuing an attempt, asking
 * to leave it, rendering a question card and showing the resolution header.
 * intentoEvaluativoAlumnoEjecutar sends one action to the API in a coroutine and copies the reply
 * into shared Compose states: the attempt, the questions, the deadline, the remaining time, the
 * connection flag, the pending answer and the message. The same `ocupado` flag gates both that
 * call and the exit request, so neither runs while a request is in flight. The remaining functions
 * are one-line readers and writers of single state holders.
 */
package com.valdaro.xq.ui.main

import android.os.SystemClock
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import com.google.firebase.functions.FirebaseFunctionsException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Top-level helpers for the student's multiple-choice evaluation screen: small state readers
// and writers, plus a title label and a selection handler.

private fun readString(state: MutableState<String>): String = state.value

private fun readCount(state: MutableIntState): Int = state.intValue

private fun readSelected(state: MutableState<EvaluativoMultiple?>) = state.value

private fun readCurrent(state: MutableState<com.valdaro.xq.ui.main.EvaluativoMultiple?>) = state.value

private fun readList(state: MutableState<List<com.valdaro.xq.ui.main.EvaluativoMultiple>>) = state.value

private fun readLabel(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNumber(state: MutableState<Int>): Int = state.value

private fun writeNumber(state: MutableState<Int>, value: Int) {
    state.value = value
}

// Label for the start button; wording depends on whether the evaluation was already taken.
@Composable
private fun titleText(current: Boolean, session: EvaluativoMultiple) {
    // Builds the label by prefix and title; with current = true and titulo "Parcial 1" it reads
    // "Volver a rendir Parcial 1", otherwise "Empezar Parcial 1".
    Text(
        text = (if (current) "Volver a rendir " else "Empezar ") + session.titulo,
    )
}

private fun selectMultiple(
    session: EvaluativoMultiple,
    selected: MutableState<EvaluativoMultiple?>,
) {
    selected.value = session
}

/**
 * Sends `accion` for this evaluation and, on success, rewrites every state passed in from the
 * server reply; on failure it sets only intentoCambio, conectado and mensaje. The caller must own
 * the states and keep `scope` alive for the request.
 */
internal fun intentoEvaluativoAlumnoEjecutar(
    numeroIntentoInicial: Int,
    scope: CoroutineScope,
    ocupado: MutableState<Boolean>,
    intento: MutableState<IntentoMultiple?>,
    mensaje: MutableState<String?>,
    api: EvaluativosMultipleApi,
    evaluativo: EvaluativoMultiple,
    clave: String,
    notasPublicadasEn: MutableState<Long?>,
    preguntas: MutableState<List<PreguntaMultiple>>,
    vencimiento: MutableLongState,
    tiempoRestante: MutableLongState,
    conectado: MutableState<Boolean>,
    confirmarEntrega: MutableState<Boolean>,
    pendiente: MutableState<Pair<String, Int?>?>,
    intentoCambio: MutableState<Boolean>,
    accion: String,
    pendienteArg: Pair<String, Int?>? = null,
    enPrimerPlano: Boolean = false,
) {
    val respuesta = pendienteArg
    val conservarMensaje = enPrimerPlano
    // Re-entry guard: a second call while a request is running is dropped silently, and `ocupado`
    // is cleared only in the finally block below.
    if (ocupado.value) return
    // Once the server has returned an attempt, its number wins over the initial one.
    val numero = intento.value?.numeroIntento ?: numeroIntentoInicial
    ocupado.value = true
    // Unless enPrimerPlano is true, the previous message is wiped before the request, so a stale
    // error does not linger during the call.
    if (!conservarMensaje) mensaje.value = null
    scope.launch {
        try {
            // `respuesta` is the pending answer to save, or null when the action carries no
            // answer.
            val resultado = api.intento(accion, evaluativo.id, clave, numero, respuesta)
            intento.value = resultado.intento
            notasPublicadasEn.value = resultado.notasPublicadasEn
            // An empty question list in the reply keeps the questions already shown instead of
            // blanking them.
            if (resultado.preguntas.isNotEmpty()) preguntas.value = resultado.preguntas
            // The deadline is moved onto the local clock: the server's remaining time (venceEn −
            // ahora) is added to recibidoEn. Example: recibidoEn 50 000, venceEn 1 000 000, ahora
            // 940 000 gives 110 000. A past deadline is clamped so vencimiento equals recibidoEn.
            vencimiento.longValue =
                resultado.recibidoEn + (resultado.intento.venceEn - resultado.ahora).coerceAtLeast(0)
            // Remaining time is measured against elapsedRealtime, so vencimiento must be on that
            // clock; with vencimiento 110 000 and a clock of 80 000 it is 30 000, and it never
            // goes negative.
            tiempoRestante.longValue = (vencimiento.longValue - SystemClock.elapsedRealtime()).coerceAtLeast(0)
            // The connection flag mirrors whether the attempt is still running, and a finished
            // attempt also closes any open delivery confirmation.
            conectado.value = resultado.intento.enCurso
            if (!conectado.value) confirmarEntrega.value = false
            // The pending answer is dropped once this call carried one or the attempt has ended,
            // and the message is cleared only when nothing is left pending.
            if (respuesta != null || !resultado.intento.enCurso) pendiente.value = null
            if (pendiente.value == null) mensaje.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val original = e as? FirebaseFunctionsException
            // True only when the Firebase error details hold motivo "intento-cambio"; every other
            // failure resets it to false.
            intentoCambio.value =
                (original?.details as? Map<*, *>)?.get("motivo") == "intento-cambio"
            // Codes treated as a transient connection failure
            val temporal = original?.code in setOf(
                FirebaseFunctionsException.Code.UNAVAILABLE,
                FirebaseFunctionsException.Code.DEADLINE_EXCEEDED,
                FirebaseFunctionsException.Code.INTERNAL,
                FirebaseFunctionsException.Code.UNKNOWN,
                null,
            )
            // A temporary failure on any action other than "iniciar" leaves `conectado` as it was;
            // permanent errors, and any failure while starting, mark it false.
            if (!temporal || accion == "iniciar") conectado.value = false
            // A temporary failure while saving an answer gets the pending-save message; every
            // other case shows the exception text or a generic fallback.
            mensaje.value =
                if (temporal && respuesta != null) "El guardado quedó pendiente de confirmación. Reintentá cuando tengas conexión." else
                    e.localizedMessage ?: "No se pudo conectar con el evaluativo."
        } finally {
            ocupado.value = false
        }
    }
}

/**
 * Ignored while a request runs; an attempt in progress only raises the `salida` flag so the screen
 * can ask first, and otherwise onSalir runs at once.
 */
internal fun intentoEvaluativoAlumnoSolicitarSalida(
    onSalir: () -> Unit,
    ocupado: MutableState<Boolean>,
    intento: MutableState<IntentoMultiple?>,
    salida: MutableState<Boolean>,
) {
    if (ocupado.value) return
    if (intento.value?.enCurso == true) {
        salida.value = true
        return
    }
    onSalir()
}



@Composable
internal fun PreguntaAlumnoMultiple(
    api: EvaluativosMultipleApi,
    evaluativoId: String,
    clave: String,
    numero: Int,
    pregunta: PreguntaMultiple,
    seleccion: Int?,
    habilitado: Boolean,
    onElegir: (Int?) -> Unit
) {
    // Wraps the question content in a full-width card, passing the same values through in the
    // order the content function takes them.
    Card(
        modifier = Modifier.fillMaxWidth(),
        content = {
            PreguntaAlumnoMultipleContent(
                numero, pregunta, api, evaluativoId, clave, seleccion, onElegir, habilitado
            )
        }
    )
}

// The header of the resolution list, plus small state accessors used by the
// multiple-choice evaluative views.

private fun readResolucionMultiple(state: MutableState<ResolucionMultiple?>): ResolucionMultiple? = state.value

private fun readResolucionText(state: MutableState<String?>): String? = state.value

private fun readResolucionCount(state: MutableState<Int>): Int = state.value

private fun writeResolucionCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Renders the resolution header: a back button, the title, then either the error with a retry
 * button or a progress bar while nothing has loaded, and finally the score once a resolution
 * exists.
 */
@Composable
internal fun resolucionEvaluativoItem(
    onVolver: () -> Unit, multiple: EvaluativoMultiple,
    recargas: MutableState<Int>,
    error: MutableState<String?>, resolucion: MutableState<ResolucionMultiple?>,
    lazyItemScope: LazyItemScope
) {
    TextButton(onClick = onVolver) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "volver a la lista de preguntas"
        )
        Text(text = "Lista de preguntas")
    }
    Text(
        text = "Resolución de ${multiple.titulo}",
        style = MaterialTheme.typography.titleLarge
    )
    readResolucionText(error)?.let { mensaje ->
        Text(text = mensaje, color = MaterialTheme.colorScheme.error)
        // Bumping the counter triggers a new load of the resolution
        TextButton(onClick = { writeResolucionCount(recargas, readResolucionCount(recargas) + 1) }) {
            Icon(imageVector = Icons.Filled.Refresh, contentDescription =  null)
            Text(text = "Volver a intentar")
        }
    } ?: run {
        // The progress bar shows only when there is no error and no resolution yet.
        if (readResolucionMultiple(resolucion) == null)
            LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    // Once the resolution is present its attempt score is shown below, even if an error message is
    // also on screen.
    readResolucionMultiple(resolucion)?.also {
        PuntajeEvaluativoMultiple(it.intento)
    }
}

/**
 * The internal setters can be used by other files in the module, while the private ones below are
 * used only within this file.
 */
internal fun setAlumnoMessage(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setAlumnoIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun setAlumnoSelected(
    state: MutableState<EvaluativoMultiple?>,
    evaluativoMultiple: EvaluativoMultiple?
) {
    state.value = evaluativoMultiple
}

internal fun setAlumnoEvaluativo(
    state: MutableState<EvaluativoMultiple?>,
    evaluativoMultiple: EvaluativoMultiple?
) {
    state.value = evaluativoMultiple
}

private fun setAlumnoList(
    state: MutableState<List<EvaluativoMultiple>>,
    list: List<EvaluativoMultiple>
) {
    state.value = list
}

private fun setAlumnoText(state: MutableState<String?>, s: String) {
    state.value = s
}

private fun intentoLifecycleState(state: State<Lifecycle.State?>): Lifecycle.State? {
    return state.value
}

private fun setIntentoResult(
    state: MutableState<IntentoMultiple?>,
    intentoMultiple: IntentoMultiple?
) {
    state.value = intentoMultiple
}

private fun setIntentoTime(state: MutableState<Long?>, l: Long?) {
    state.value = l
}

private fun setIntentoQuestions(
    state: MutableState<List<PreguntaMultiple>?>,
    list: List<PreguntaMultiple>?
) {
    state.value = list
}

private fun setIntentoElapsed(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setIntentoDuration(state: MutableLongState, value: Long) {
    state.longValue = value
}

internal fun setIntentoScore(
    state: MutableState<Pair<String, Int>?>,
    pair: Pair<String, Int>?
) {
    state.value = pair
}

private fun setIntentoTitle(state: MutableState<String?>, s: String) {
    state.value = s
}

private fun writeResolucionMultiple(
    state: MutableState<ResolucionMultiple?>,
    resolucionMultiple: ResolucionMultiple?
) {
    state.value = resolucionMultiple
}

private fun writeResolucionText(state: MutableState<String?>, str: String?) {
    state.value = str
}
