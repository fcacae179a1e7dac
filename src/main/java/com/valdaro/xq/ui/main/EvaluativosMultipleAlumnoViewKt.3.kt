package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun intentoEvaluativoAlumnoLambda43(onVolver: () -> Unit) {
    TextButton(
        onClick = onVolver,
        content = ComposableSingletonsEvaluativosMultipleAlumnoViewKt.lambda553389413App
    )
}

@Composable
internal fun intentoEvaluativoAlumnoLambda44(mostrar: MutableState<Boolean>) {
    // Created once with no keys, so the callback keeps the first state instance passed in.
    val onCerrar = remember {
        {
            intentoEvaluativoAlumnoLambda36(mostrar, false)
        }
    }
    TextButton(
        onClick = onCerrar,
        content = ComposableSingletonsEvaluativosMultipleAlumnoViewKt.lambda551555047App
    )
}

@Composable
internal fun intentoEvaluativoAlumnoLambda49(pendientes: Int) {
    // Any positive count shows the number of unanswered questions. Zero or a negative count shows
    // the final-save notice instead.
    Text(
        text = if (pendientes > 0)
            "Te quedan " + pendientes + " preguntas sin responder. ¿Querés entregar igual?"
        else "Una vez entregado, se guardan tus respuestas definitivas."
    )
}

@Composable
internal fun intentoEvaluativoAlumnoLambda47(
    guardando: MutableState<Boolean>,
    cargando: MutableState<*>,
    numero: Int,
    error: MutableState<*>,
    scope: CoroutineScope,
    api: EvaluativosMultipleApi,
    evaluativo: EvaluativoMultiple,
    clave: String,
    intento: MutableState<*>,
    respuestas: MutableState<*>,
    inicio: MutableLongState,
    tiempoRestante: MutableLongState,
    puedeEntregar: MutableState<Boolean>,
    mensaje: MutableState<*>,
    resultado: MutableState<*>,
    mostrarConfirmacion: MutableState<Boolean>
) {
    // The callback is rebuilt whenever any of the listed values changes, so it never submits with
    // a stale attempt, key or scope.
    val onEntregar = remember(
        guardando, cargando, numero, error, scope, api, evaluativo, clave,
        intento, respuestas, inicio, tiempoRestante, puedeEntregar, mensaje, resultado
    ) {
        {
            // Cierra la confirmación antes de enviar la entrega
            intentoEvaluativoAlumnoLambda33(mostrarConfirmacion, false)
            // The dialog is closed before the shared executor runs with the "entregar" action, so
            // it stays closed even if that call throws.
            intentoEvaluativoAlumnoEjecutar(
                numero, scope, guardando, cargando, error, api, evaluativo, clave, intento,
                respuestas, inicio, tiempoRestante, puedeEntregar, mostrarConfirmacion, mensaje, resultado,
                "entregar"
            )
        }
    }
    // The button is disabled once the remaining time reaches exactly zero, not only when it is
    // negative.
    Button(
        onClick = onEntregar,
        // Solo se puede entregar si no se está guardando y queda tiempo
        enabled = intentoEvaluativoAlumnoLambda20(puedeEntregar) &&
            !intentoEvaluativoAlumnoLambda23(guardando) &&
            intentoEvaluativoAlumnoLambda14(tiempoRestante) > 0L,
        content = ComposableSingletonsEvaluativosMultipleAlumnoViewKt.lambda2043901057App
    )
}

@Composable
internal fun intentoEvaluativoAlumnoLambda48(mostrarConfirmacion: MutableState<Boolean>) {
    // Created once with no keys, so later recompositions reuse the callback bound to the first
    // state instance.
    val onCancelar = remember {
        {
            intentoEvaluativoAlumnoLambda33(mostrarConfirmacion, false)
        }
    }
    TextButton(
        onClick = onCancelar,
        content = ComposableSingletonsEvaluativosMultipleAlumnoViewKt.lambda_1210296560App
    )
}

private fun intentoEvaluativoAlumnoLambda50_3_0_0(
    par: Pair<*, *>,
    numero: Int,
    scope: CoroutineScope,
    guardando: MutableState<Boolean>,
    cargando: MutableState<*>,
    error: MutableState<*>,
    api: EvaluativosMultipleApi,
    evaluativo: EvaluativoMultiple,
    clave: String,
    intento: MutableState<*>,
    respuestas: MutableState<*>,
    inicio: MutableLongState,
    tiempoRestante: MutableLongState,
    puedeEntregar: MutableState<Boolean>,
    mostrarConfirmacion: MutableState<Boolean>,
    mensaje: MutableState<*>,
    resultado: MutableState<*>
) {
    // This is the same executor the submit button uses. Only the "actualizarIntento" action name
    // and the trailing pair differ.
    intentoEvaluativoAlumnoEjecutar(
        numero, scope, guardando, cargando, error, api, evaluativo, clave, intento,
        respuestas, inicio, tiempoRestante, puedeEntregar, mostrarConfirmacion, mensaje, resultado,
        "actualizarIntento", par
    )
}

@Composable
private fun PreguntaAlumnoMultiple(
    api: EvaluativosMultipleApi,
    evaluativoId: String,
    clave: String,
    numero: Int,
    pregunta: PreguntaMultiple,
    seleccion: Int?,
    habilitado: Boolean,
    onElegir: (Int) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        content = {
            preguntaAlumnoMultipleLambda0(
                numero, pregunta, api, evaluativoId, clave, seleccion, onElegir, habilitado, this
            )
        }
    )
}
