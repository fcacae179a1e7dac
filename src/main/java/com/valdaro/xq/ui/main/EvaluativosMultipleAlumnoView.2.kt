package com.valdaro.xq.ui.main

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.delay
import kotlin.text.padStart

@Composable
private fun IntentoEvaluativoAlumno(
    api: EvaluativosMultipleApi,
    evaluativo: EvaluativoMultiple,
    clave: String,
    numeroIntentoInicial: Int,
    modifier: Modifier,
    onVerResolucion: () -> Unit,
    onReintentar: (IntentoMultiple) -> Unit,
    onVolver: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // True only while the lifecycle is at least RESUMED. Going to the background changes this key
    // and cancels the refresh and expiry effects below.
    val primerPlano = lifecycleOwner.lifecycle.currentStateFlow.collectAsState().value
        .isAtLeast(Lifecycle.State.RESUMED)
    // These states are keyed on evaluativo.id, so opening another evaluativo resets them. The two
    // confirmation flags below are not keyed and carry over.
    val intento = remember(evaluativo.id) { mutableStateOf<IntentoMultiple?>(null) }
    val notasPublicadasEn = remember(evaluativo.id) { mutableStateOf(evaluativo.notasPublicadasEn) }
    val preguntas = remember(evaluativo.id) { mutableStateOf(emptyList<PreguntaMultiple>()) }
    val vencimiento = remember(evaluativo.id) { mutableLongStateOf(0L) }
    val tiempo = remember(evaluativo.id) { mutableLongStateOf(0L) }
    val pendiente = remember(evaluativo.id) { mutableStateOf<Pair<String, Int>?>(null) }
    val conectado = remember(evaluativo.id) { mutableStateOf(false) }
    val ocupado = remember(evaluativo.id) { mutableStateOf(false) }
    val mensaje = remember(evaluativo.id) { mutableStateOf<String?>(null) }
    val cambio = remember(evaluativo.id) { mutableStateOf(false) }
    val confirmarEntrega = remember { mutableStateOf(false) }
    val confirmarSalida = remember { mutableStateOf(false) }
    // System back goes through the same exit request as the "Volver a evaluativos" button.
    BackHandler { intentoEvaluativoAlumnoSolicitarSalida(onVolver, ocupado, intento, confirmarSalida) }
    LaunchedEffect(api, evaluativo.id) {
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
            tiempoRestante = tiempo,
            conectado = conectado,
            confirmarEntrega = confirmarEntrega,
            pendiente = pendiente,
            intentoCambio = cambio,
            accion = "iniciar"
        )
    }
    // Counts the remaining time down until the deadline is reached.
    LaunchedEffect(vencimiento.longValue) {
        // A vencimiento of 0 means no deadline is known, so no countdown runs.
        while (vencimiento.longValue > 0L) {
            // elapsedRealtime is monotonic and keeps counting during sleep, so changing the wall
            // clock cannot stretch the attempt. vencimiento must use this same time base.
            tiempo.longValue = (vencimiento.longValue - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            // Stopping at zero leaves tiempo at 0, which fires the expiry effect keyed on tiempo
            // reaching zero.
            if (tiempo.longValue == 0L) break
            delay(250)
        }
    }
    // Refreshes the attempt every 15 seconds while it is in progress, connected and in the foreground.
    LaunchedEffect(intento.value?.enCurso, conectado.value, primerPlano) {
        val enCurso = intento.value
        // Returns without looping unless the attempt is in progress, connected and in the
        // foreground. Any change to those keys cancels a running loop and re-checks.
        if (enCurso == null || !enCurso.enCurso || !conectado.value || !primerPlano) return@LaunchedEffect
        while (true) {
            // The pending answer is read before the call and sent only while time remains. Once
            // the deadline passes, the refresh goes out without it.
            val valor = pendiente.value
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
                tiempoRestante = tiempo,
                conectado = conectado,
                confirmarEntrega = confirmarEntrega,
                pendiente = pendiente,
                intentoCambio = cambio,
                accion = "actualizarIntento",
                pendienteArg = valor.takeIf { tiempo.longValue > 0 },
                enPrimerPlano = true
            )
            // The delay comes after the call, so the first refresh runs as soon as this effect
            // starts. Later ones run every 15 seconds.
            delay(15_000)
        }
    }
    // Keyed on the boolean, not the remaining time, so this restarts only when time crosses zero
    // or connection or foreground changes, not on every 250 ms tick. Because tiempo starts at 0,
    // this also runs if connection and foreground arrive before a deadline is set.
    LaunchedEffect(tiempo.longValue == 0L, conectado.value, primerPlano) {
        if (tiempo.longValue == 0L && conectado.value && primerPlano) {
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
                tiempoRestante = tiempo,
                conectado = conectado,
                confirmarEntrega = confirmarEntrega,
                pendiente = pendiente,
                intentoCambio = cambio,
                accion = "actualizarIntento",
                enPrimerPlano = true
            )
        }
    }
    val actual = intento.value
    if (confirmarSalida.value) {
        AlertDialog(
            onDismissRequest = { confirmarSalida.value = false },
            confirmButton = {
                Button({ onVolver() }) {
                    Text("Salir y sincronizar")
                }
            },
            dismissButton = { TextButton({ confirmarSalida.value = false }) { Text("Seguir") } },
            title = { Text("Salir del intento") },
            text = {
                if (pendiente.value != null) {
                    Text("Hay una respuesta pendiente de enviar.")
                } else {
                    Text("Al salir se guardaron todas las respuestas ya enviadas. Si queda internet, la app las subirá automáticamente.")
                }
            }
        )
    }

    if (confirmarEntrega.value) {
        // For example, 10 preguntas with 7 respuestas gives 3. With no attempt, every question
        // counts as unanswered.
        val faltan = preguntas.value.size -
            (actual?.respuestas?.size ?: 0)
        AlertDialog(
            onDismissRequest = { confirmarEntrega.value = false },
            confirmButton = {
                Button({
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
                        tiempoRestante = tiempo,
                        conectado = conectado,
                        confirmarEntrega = confirmarEntrega,
                        pendiente = pendiente,
                        intentoCambio = cambio,
                        accion = "entregar"
                    )
                }) { Text("Entregar") }
            },
            dismissButton = { TextButton({ confirmarEntrega.value = false }) { Text("Volver a contestar") } },
            title = { Text("Entregar intento") },
            text = {
                Text("Quedan $faltan preguntas sin responder")
            }
        )
    }
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        TextButton(onClick = { intentoEvaluativoAlumnoSolicitarSalida(onVolver, ocupado, intento, confirmarSalida) }, enabled = !ocupado.value) {
            Text("Volver a evaluativos")
        }
        Text(evaluativo.titulo, style = MaterialTheme.typography.titleLarge)
        actual?.takeIf { it.enCurso }?.let { enCurso ->
            if (enCurso.numeroIntento > 1) {
                Text("Intento ${enCurso.numeroIntento}")
            }
            // Rounds up to whole seconds, so 0:00 appears only when tiempo is exactly 0. For
            // example, 61,001 ms gives 62 s, shown as "1:02".
            val seg = (tiempo.longValue + 999) / 1000
            Text("Tiempo restante ${seg / 60}:${(seg % 60).toString().padStart(2, '0')} · ${enCurso.respuestas.size}/${preguntas.value.size} respondidas")
        }
        if (ocupado.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        mensaje.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // Offered only while disconnected, with no finished attempt shown, nothing running, and no
        // cambio flag set.
        if (!conectado.value && (actual == null || actual.enCurso) && !ocupado.value && !cambio.value) {
            Button({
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
                    tiempoRestante = tiempo,
                    conectado = conectado,
                    confirmarEntrega = confirmarEntrega,
                    pendiente = pendiente,
                    intentoCambio = cambio,
                    accion = "iniciar"
                )
            }) {
                Text("Iniciar intento")
            }
        }
        pendiente.value?.let { respuesta ->
            if (conectado.value && !ocupado.value && tiempo.longValue > 0) {
                TextButton({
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
                        tiempoRestante = tiempo,
                        conectado = conectado,
                        confirmarEntrega = confirmarEntrega,
                        pendiente = pendiente,
                        intentoCambio = cambio,
                        accion = "actualizarIntento",
                        pendienteArg = respuesta,
                        enPrimerPlano = true
                    )
                }) {
                    Text("Actualizar intento")
                }
            }
        }
        if (actual == null || actual.enCurso) {
            // Questions appear only for an in-progress attempt while connected. With no attempt,
            // nothing is listed.
            if (actual != null && conectado.value) {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying by pregunta.id keeps each item's identity across refreshes that
                    // replace the list.
                    itemsIndexed(preguntas.value, key = { _, pregunta -> pregunta.id }) { _, pregunta ->
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.spacedBy(5.dp)
                        ) {
                            Text("Pregunta ${pregunta.numeroReferencia}${pregunta.puntos?.let { " · $it puntos" }.orEmpty()}", fontWeight = FontWeight.Bold)
                        }
                    }
                    item {
                        // Delivery stays blocked while an answer is still pending, while busy, or
                        // once time has run out.
                        Button({ confirmarEntrega.value = true }, enabled = !ocupado.value && pendiente.value == null && tiempo.longValue > 0) {
                            Text("Entregar")
                        }
                    }
                }
            }
        } else {
            // In this branch actual is non-null and no longer in progress.
            ResultadoEvaluativoAlumno(actual, notasPublicadasEn.value != null, onVerResolucion)
            // A new attempt is offered only before grades are published and when no cambio is
            // flagged.
            if (actual.reintentoHabilitado && notasPublicadasEn.value == null && !cambio.value) {
                Button({ onReintentar(actual) }, enabled = !ocupado.value) {
                    Text("Nuevo intento")
                }
            }
            if (notasPublicadasEn.value == null && !cambio.value) TextButton({
                // The arguments are positional and follow the order of the named calls above.
                // Reordering the parameters of intentoEvaluativoAlumnoEjecutar would silently swap
                // states of the same type.
                intentoEvaluativoAlumnoEjecutar(numeroIntentoInicial, scope, ocupado, intento, mensaje, api, evaluativo, clave, notasPublicadasEn, preguntas, vencimiento, tiempo, conectado, confirmarEntrega, pendiente, cambio, "iniciar")
            }, enabled = !ocupado.value) { Text("Intentar otra vez") }
        }
    }
}
