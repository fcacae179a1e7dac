/*
 * Turns a choice on one question into an attempt update; it takes an option index, or null, and
 * returns nothing. It first stores the (question id, option) pair in the shared pendiente state.
 * It then passes that pair and all the shared exam state to intentoEvaluativoAlumnoEjecutar, with
 * the action "actualizarIntento".
 */
package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ActualizarIntentoRespuesta(
    val pregunta: PreguntaMultiple,
    val pendiente: MutableState<Pair<String, Int?>?>,
    val numeroIntentoInicial: Int,
    val scope: CoroutineScope,
    val ocupado: MutableState<Boolean>,
    val intento: MutableState<IntentoMultiple?>,
    val mensaje: MutableState<String?>,
    val api: EvaluativosMultipleApi,
    val evaluativo: EvaluativoMultiple,
    val clave: String,
    val notasPublicadasEn: MutableState<Long?>,
    val preguntas: MutableState<List<PreguntaMultiple>>,
    val vencimiento: MutableLongState,
    val tiempoRestante: MutableLongState,
    val conectado: MutableState<Boolean>,
    val confirmarEntrega: MutableState<Boolean>,
    val intentoCambio: MutableState<Boolean>
) : (Int?) -> Unit {
    override fun invoke(opcion: Int?) {
        val actualizacion = Pair(pregunta.id, opcion)
        // Set before the call so that IntentoEvaluativoAlumnoItem sees a non-null pendiente at
        // once. That disables every question and shows this option as selected while the update
        // runs.
        pendiente.value = actualizacion
        // The same pair object goes in as pendienteArg, so the call gets the exact value that was
        // just stored in pendiente.
        intentoEvaluativoAlumnoEjecutar(
            numeroIntentoInicial = numeroIntentoInicial,
            scope = scope,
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
            pendiente = pendiente,
            intentoCambio = intentoCambio,
            accion = "actualizarIntento",
            pendienteArg = actualizacion
        )
    }
}
