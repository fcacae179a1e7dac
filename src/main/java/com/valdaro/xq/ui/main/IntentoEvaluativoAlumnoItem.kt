/*
 * Draws one question of an open attempt in a lazy list. It chooses which option is shown as
 * selected and whether input is enabled. It also supplies a remembered ActualizarIntentoRespuesta
 * as the choice callback. That callback writes pendiente, and while pendiente is non-null every
 * question drawn here is disabled and the pending option is shown in place of the saved one.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class IntentoEvaluativoAlumnoItem(
    private val items: List<PreguntaMultiple>,
    private val actual: IntentoMultiple,
    private val api: EvaluativosMultipleApi,
    private val evaluativo: EvaluativoMultiple,
    private val clave: String,
    private val pendiente: MutableState<Pair<String, Int?>?>,
    private val ocupado: MutableState<Boolean>,
    private val intento: MutableState<IntentoMultiple?>,
    private val numeroIntentoInicial: Int,
    private val mensaje: MutableState<String?>,
    private val scope: CoroutineScope,
    private val notasPublicadasEn: MutableState<Long?>,
    private val preguntas: MutableState<List<PreguntaMultiple>>,
    private val vencimiento: MutableLongState,
    private val tiempoRestante: MutableLongState,
    private val conectado: MutableState<Boolean>,
    private val intentoCambio: MutableState<Boolean>,
    private val confirmarEntrega: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val pregunta = items[index]
        val respuestaPendiente = pendiente.value
        // Example: with pendiente = ("q2", 3), question q2 gets 3 and every other question gets
        // null. With ("q2", null), q2 gets null here and also gets a null saved answer, so it
        // shows no selection while the answer is being cleared.
        val opcionPendiente = respuestaPendiente?.takeIf { it.first == pregunta.id }?.second
        // A pending change for this question hides the saved answer
        val respuestaGuardada = if (pendiente.value?.first != pregunta.id) actual.respuestas[pregunta.id] else null
        // Any pending change on any question disables all of them, not only the one being changed.
        // A remaining time of zero or less also disables input.
        val habilitado = !ocupado.value && pendiente.value == null && tiempoRestante.longValue > 0L
        // Keyed on its inputs so onElegir stays the same object across recompositions until
        // one of them changes. this.scope is the coroutine scope, not the LazyItemScope parameter.
        val actualizarIntentoRespuesta = remember(
            pregunta, pendiente, ocupado, intento, numeroIntentoInicial, mensaje, this.scope, api,
            evaluativo, clave, notasPublicadasEn, preguntas, vencimiento, tiempoRestante, conectado,
            intentoCambio
        ) {
            ActualizarIntentoRespuesta(
                pregunta = pregunta,
                pendiente = pendiente,
                numeroIntentoInicial = numeroIntentoInicial,
                scope = this.scope,
                ocupado = ocupado,
                intento = intento,
                mensaje = mensaje,
                api = api,
                evaluativo = evaluativo,
                clave = clave,
                notasPublicadasEn = notasPublicadasEn,
                preguntas = preguntas,
                vencimiento = vencimiento,
                tiempoRestante = tiempoRestante,
                conectado = conectado,
                confirmarEntrega = confirmarEntrega,
                intentoCambio = intentoCambio
            )
        }
        // The number shown starts at one, so index 0 is shown as question 1. A pending option
        // takes priority, and only when there is none does the saved answer from actual show.
        PreguntaAlumnoMultiple(
            api = api,
            evaluativoId = evaluativo.id,
            clave = clave,
            numero = index + 1,
            pregunta = pregunta,
            seleccion = opcionPendiente ?: respuestaGuardada,
            habilitado = habilitado,
            onElegir = actualizarIntentoRespuesta
        )
    }
}
