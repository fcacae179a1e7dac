/*
 * Lets a student list the multiple-choice evaluations of one board, start or retry an attempt,
 * answer it against a countdown, hand it in and later read the resolution. EvaluativosAlumnoView
 * owns the navigation state and, on each composition, picks one of three screens: the resolution
 * when one is set, the attempt screen when the saved active id matches a loaded evaluation, and
 * the list otherwise. The attempt screen keeps its data in state holders and hands all of them to
 * intentoEvaluativoAlumnoEjecutar for every action ("iniciar", "actualizarIntento", "entregar").
 * Three effects drive a local countdown, a periodic refresh and a refresh when time runs out.
 * Leaving an attempt clears the active id and bumps a reload counter, so the list is fetched
 * again.
 */
package com.valdaro.xq.ui.main

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Every remembered holder here is keyed to pizarraId, so switching boards discards the list, the
 * dialogs and the active attempt instead of showing data from another board.
 */
@Composable
fun EvaluativosAlumnoView(
    pizarraId: String,
    clave: String,
    modifier: Modifier = Modifier,
    destacadoId: String? = null,
) {
    // Recreated only when pizarraId changes; because api is a key of the loading effect, a new
    // board also starts a fresh load.
    val api = remember(pizarraId) { EvaluativosMultipleApi(pizarraId) }
    // El evaluativo abierto y el número de intento sobreviven a las recreaciones de la Activity.
    val activoIdEstado = rememberSaveable(pizarraId) { mutableStateOf<String?>(null) }
    var activoId by activoIdEstado
    // Starting attempt number handed to the attempt screen; it stays 1 unless a confirmed retry
    // raised it.
    val intentoNumeroEstado = rememberSaveable(pizarraId) { mutableIntStateOf(1) }
    var intentoNumero by intentoNumeroEstado
    // confirmar and resolucion use plain remember, so an open confirmation or resolution is lost
    // on Activity recreation while the active attempt survives. The holder objects are kept, not
    // only their delegates, so they can be handed to the card composable, which writes them.
    val confirmarEstado = remember(pizarraId) { mutableStateOf<EvaluativoMultiple?>(null) }
    var confirmar by confirmarEstado
    val resolucionEstado = remember(pizarraId) { mutableStateOf<EvaluativoMultiple?>(null) }
    var resolucion by resolucionEstado
    // null means not loaded yet, which is distinct from an empty list; the empty message only
    // shows for a loaded empty list.
    var lista by remember(pizarraId) { mutableStateOf<List<EvaluativoMultiple>?>(null) }
    var error by remember(pizarraId) { mutableStateOf<String?>(null) }
    var cargando by remember(pizarraId) { mutableStateOf(false) }
    // Reload counter: it is a key of the loading effect, so any increment restarts the load.
    var recargas by remember(pizarraId) { mutableStateOf(0) }
    val desplazamiento = rememberLazyListState()

    // Runs on first composition and again whenever api or recargas changes; a load that is still
    // running is cancelled first.
    LaunchedEffect(api, recargas) {
        cargando = true
        error = null
        try {
            // On failure the previous list is kept, so cards already shown stay visible next to
            // the error.
            lista = api.listar()
        } catch (e: CancellationException) {
            // Rethrown so that cancellation by a newer reload or by leaving composition is not
            // shown as a load error.
            throw e
        } catch (e: Exception) {
            error = e.localizedMessage ?: "No se pudieron cargar los evaluativos."
        } finally {
            // Runs in finally so the reload button is enabled again after success, failure or
            // cancellation.
            cargando = false
        }
    }

    confirmar?.let { evaluativo ->
        val reintento = evaluativo.intento?.reintentoHabilitado == true
        // Example: the last recorded attempt is 2 and retry is enabled, so Comenzar sets
        // intentoNumero to 3; without retry it always sets 1. Setting activoId switches to the
        // attempt screen on the next composition.
        AlertDialog(
            onDismissRequest = { confirmar = null },
            confirmButton = {
                Button(
                    onClick = {
                        // Un reintento abre el intento siguiente al último registrado.
                        intentoNumero = if (reintento) (evaluativo.intento?.numeroIntento ?: 1) + 1 else 1
                        activoId = evaluativo.id
                        confirmar = null
                    },
                ) { Text("Comenzar") }
            },
            dismissButton = {
                TextButton(onClick = { confirmar = null }) { Text("Cancelar") }
            },
            title = { Text(if (reintento) "Reintentar evaluativo" else "Comenzar evaluativo") },
            text = {
                Text("Tenés ${evaluativo.duracionMinutos} minutos para este intento. El tiempo empieza al confirmar y sigue corriendo si salís o perdés la conexión.")
            },
        )
    }

    // The resolution takes over the view; the early return skips the list and the attempt screen,
    // while the confirmation dialog above is still composed because it comes first.
    resolucion?.let { evaluativo ->
        ResolucionEvaluativoAlumno(
            api = api,
            multiple = evaluativo,
            modifier = modifier,
            onVolver = { resolucion = null },
        )
        return
    }

    // While the list is still null, activo is null even when activoId was restored. After
    // recreation the list shows first, and the attempt screen comes back once listar returns an
    // item with that id; an id missing from the list also falls back to the list.
    val activo = lista?.firstOrNull { it.id == activoId }
    if (activo == null) {
        // Keyed to lista and destacadoId, so the scroll runs again after every reload.
        LaunchedEffect(lista, destacadoId) {
            val indice = lista?.indexOfFirst { it.id == destacadoId } ?: -1
            if (indice >= 0) {
                // The +1 skips the header item: a highlighted evaluation at index 2 of lista is
                // LazyColumn item 3.
                desplazamiento.scrollToItem(indice + 1)
            }
        }

        LazyColumn(
            modifier = modifier.fillMaxSize(),
            state = desplazamiento,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The reload button, progress bar, error and empty message share one header item,
            // which is why it occupies index 0.
            item {
                // Disabled while loading, so a press cannot restart a load that is already
                // running.
                TextButton(onClick = { recargas += 1 }, enabled = !cargando) {
                    Text("Reintentar")
                }
                if (cargando) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (lista?.isEmpty() == true) Text("Todavía no hay evaluativos disponibles.")
            }
            // Ids serve as LazyColumn keys, so they must be unique within the list.
            // Each card shows the title, the attempt's result and the actions its state allows.
            itemsIndexed(lista.orEmpty(), key = { _, evaluativo -> evaluativo.id }) { i, _ ->
                EvaluativosAlumnoViewItem(lista.orEmpty(), destacadoId, confirmarEstado, intentoNumeroEstado, activoIdEstado, resolucionEstado)(this, i)
            }
        }
    } else {
        // key gives each pair of evaluation and attempt number a fresh attempt screen. Its
        // remembered state and its start effect are keyed only on the evaluation id, so without
        // this a retry of the same evaluation would keep the old state and would not run "iniciar"
        // again.
        key(activo.id, intentoNumero) {
            // onReintentar reopens the confirmation with the latest attempt copied in, so the
            // dialog computes the next number from it; onVolver clears activoId and bumps recargas
            // to fetch the list again.
            IntentoEvaluativoAlumno(
                api = api,
                evaluativo = activo,
                clave = clave,
                numeroIntentoInicial = intentoNumero,
                modifier = modifier,
                onVerResolucion = { resolucion = activo },
                onReintentar = { intento ->
                    confirmar = activo.copy(intento = intento)
                },
                onVolver = {
                    activoId = null
                    recargas += 1
                },
            )
        }
    }
}

/**
 * Screen for one attempt. Every network action goes through intentoEvaluativoAlumnoEjecutar with
 * the same set of holders; the calls differ only in accion and in the optional pendienteArg and
 * enPrimerPlano.
 */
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
    // True only while the lifecycle is at least RESUMED. Because it is collected as state, effects
    // keyed on it restart when the app moves to the background or back to the foreground.
    val primerPlano = lifecycleOwner.lifecycle.currentStateFlow.collectAsState().value
        .isAtLeast(Lifecycle.State.RESUMED)
    // These holders are keyed to the evaluation id, and the parent's key() also resets them for
    // each attempt number.
    val intento = remember(evaluativo.id) { mutableStateOf<IntentoMultiple?>(null) }
    val notasPublicadasEn = remember(evaluativo.id) { mutableStateOf(evaluativo.notasPublicadasEn) }
    val preguntas = remember(evaluativo.id) { mutableStateOf(emptyList<PreguntaMultiple>()) }
    // vencimiento is a deadline on the SystemClock.elapsedRealtime scale, with 0 meaning no
    // deadline; tiempo holds the milliseconds left, derived from it.
    val vencimiento = remember(evaluativo.id) { mutableLongStateOf(0L) }
    val tiempo = remember(evaluativo.id) { mutableLongStateOf(0L) }
    // pendiente pairs a question id with the chosen option index, where null clears the answer.
    // While it is set, it overrides the saved answer for that question and locks every other
    // selection.
    val pendiente = remember(evaluativo.id) { mutableStateOf<Pair<String, Int?>?>(null) }
    val conectado = remember(evaluativo.id) { mutableStateOf(false) }
    val ocupado = remember(evaluativo.id) { mutableStateOf(false) }
    val mensaje = remember(evaluativo.id) { mutableStateOf<String?>(null) }
    val cambio = remember(evaluativo.id) { mutableStateOf(false) }
    // Unlike the holders above, the two dialog flags are not keyed to the evaluation.
    val confirmarEntrega = remember { mutableStateOf(false) }
    val confirmarSalida = remember { mutableStateOf(false) }
    // A back press goes through the same exit request as the "Volver a evaluativos" button.
    BackHandler { intentoEvaluativoAlumnoSolicitarSalida(onVolver, ocupado, intento, confirmarSalida) }
    // Starts the attempt once per evaluation. numeroIntentoInicial is not a key, so only its value
    // at first composition reaches this call.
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
        // The loop does not run while vencimiento is 0. A new deadline restarts the effect because
        // vencimiento is its key. elapsedRealtime is monotonic and keeps counting during sleep, so
        // changing the device clock does not change the remaining time.
        while (vencimiento.longValue > 0L) {
            // Example: a deadline of now + 90_500 gives tiempo 90_500. The value is recomputed
            // every 250 ms, so the display lags by at most a quarter second.
            tiempo.longValue = (vencimiento.longValue - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            // Stops at zero; tiempo then stays at 0, which triggers the zero-time effect below.
            if (tiempo.longValue == 0L) break
            delay(250)
        }
    }
    // Refreshes the attempt every 15 seconds while it is in progress, connected and in the foreground.
    LaunchedEffect(intento.value?.enCurso, conectado.value, primerPlano) {
        val enCurso = intento.value
        // A change in any of the three keys cancels the running loop and relaunches it, so the
        // loop body does not need to recheck connection or foreground.
        if (enCurso == null || !enCurso.enCurso || !conectado.value || !primerPlano) return@LaunchedEffect
        while (true) {
            // The pending answer is read before each call and sent only while time remains; once
            // the deadline has passed, a refresh carries no answer.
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
            // The first refresh runs as soon as the loop starts or restarts, and the next ones
            // follow every 15 seconds.
            delay(15_000)
        }
    }
    // The key is a Boolean, so the effect reruns when time crosses to zero rather than on every
    // tick, and again when connection or foreground changes. tiempo also starts at 0 before any
    // deadline, so the effect can fire when conectado turns true before a countdown has started.
    LaunchedEffect(tiempo.longValue == 0L, conectado.value, primerPlano) {
        if (tiempo.longValue == 0L && conectado.value && primerPlano) {
            // Called without pendienteArg, so no pending answer is sent once time is up.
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
    // Confirming calls onVolver without clearing the flag; in EvaluativosAlumnoView that callback
    // clears activoId, which removes this screen from composition.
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
                    // The message depends on whether an answer is still held in pendiente.
                    Text("Hay una respuesta pendiente de enviar.")
                } else {
                    Text("Al salir se guardaron todas las respuestas ya enviadas. Si queda internet, la app las subirá automáticamente.")
                }
            }
        )
    }

    if (confirmarEntrega.value) {
        // Example: 10 questions and 7 saved answers give "Quedan 3". A pending answer is not
        // counted, because it is not part of respuestas.
        val faltan = preguntas.value.size -
            (actual?.respuestas?.size ?: 0)
        AlertDialog(
            onDismissRequest = { confirmarEntrega.value = false },
            confirmButton = {
                Button({
                    // The dialog flag is not cleared here; confirmarEntrega is passed to
                    // intentoEvaluativoAlumnoEjecutar together with the other holders.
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
        // Disabled while a request is running.
        TextButton(onClick = { intentoEvaluativoAlumnoSolicitarSalida(onVolver, ocupado, intento, confirmarSalida) }, enabled = !ocupado.value) {
            Text("Volver a evaluativos")
        }
        Text(evaluativo.titulo, style = MaterialTheme.typography.titleLarge)
        // The timer and the progress counter show only while the attempt is in progress, and the
        // attempt number only from the second attempt on.
        actual?.takeIf { it.enCurso }?.let { enCurso ->
            if (enCurso.numeroIntento > 1) {
                Text("Intento ${enCurso.numeroIntento}")
            }
            // Rounds milliseconds up to whole seconds: 61_001 becomes 62, shown as "1:02". A
            // single remaining millisecond shows "0:01", so "0:00" appears only when time is
            // exactly out.
            val seg = (tiempo.longValue + 999) / 1000
            Text("Tiempo restante ${seg / 60}:${(seg % 60).toString().padStart(2, '0')} · ${enCurso.respuestas.size}/${preguntas.value.size} respondidas")
        }
        if (ocupado.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        mensaje.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // A manual start is offered while not connected, when there is no finished attempt,
        // nothing is running and the cambio flag is not set.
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
        // A manual resend of the pending answer, offered only while connected, idle and with time
        // left; it passes that answer explicitly.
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
        // A null or in-progress attempt leads to the question area, and a finished attempt leads
        // to the result.
        if (actual == null || actual.enCurso) {
            // Questions show only when an attempt exists and the screen is connected; otherwise
            // only the header, messages and start button remain.
            if (actual != null && conectado.value) {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Items are keyed by question id, and numero is 1-based. onElegir stores the
                    // choice in pendiente before the call, so the card shows it at once and the
                    // other options lock.
                    itemsIndexed(preguntas.value, key = { _, pregunta -> pregunta.id }) { index, pregunta ->
                        // A pending change for this question hides the saved answer. Selection is
                        // locked while busy, while any answer is pending, or once time is up.
                        PreguntaAlumnoMultiple(
                            api = api,
                            evaluativoId = evaluativo.id,
                            clave = clave,
                            numero = index + 1,
                            pregunta = pregunta,
                            seleccion = pendiente.value?.takeIf { it.first == pregunta.id }?.second ?: actual.respuestas[pregunta.id],
                            habilitado = !ocupado.value && pendiente.value == null && tiempo.longValue > 0L,
                            onElegir = { opcion ->
                                pendiente.value = pregunta.id to opcion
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
                                    pendienteArg = pendiente.value
                                )
                            }
                        )
                    }
                    item {
                        // Uses the same lock as the options, so handing in cannot overlap an
                        // unsent answer or happen after time is up; the button only opens the
                        // confirmation.
                        Button({ confirmarEntrega.value = true }, enabled = !ocupado.value && pendiente.value == null && tiempo.longValue > 0) {
                            Text("Entregar")
                        }
                    }
                }
            }
        } else {
            // For a finished attempt, the resolution link is enabled only once grades have been
            // published.
            ResultadoEvaluativoAlumno(actual, notasPublicadasEn.value != null, onVerResolucion)
            // A retry goes back through the parent's confirmation dialog, which computes the next
            // attempt number.
            if (actual.reintentoHabilitado && notasPublicadasEn.value == null && !cambio.value) {
                Button({ onReintentar(actual) }, enabled = !ocupado.value) {
                    Text("Nuevo intento")
                }
            }
            // Reruns "iniciar" with this screen's starting number; the positional arguments follow
            // the order of the named calls above. It is offered only while grades are unpublished
            // and cambio is not set.
            if (notasPublicadasEn.value == null && !cambio.value) TextButton({
                intentoEvaluativoAlumnoEjecutar(numeroIntentoInicial, scope, ocupado, intento, mensaje, api, evaluativo, clave, notasPublicadasEn, preguntas, vencimiento, tiempo, conectado, confirmarEntrega, pendiente, cambio, "iniciar")
            }, enabled = !ocupado.value) { Text("Intentar otra vez") }
        }
    }
}

// Card content of a multiple-choice question as the student answers it.
@Composable
internal fun ColumnScope.PreguntaAlumnoMultipleContent(
    index: Int,
    pregunta: PreguntaMultiple,
    api: EvaluativosMultipleApi,
    nombre: String,
    token: String?,
    elegida: Int?,
    onElegir: (Int?) -> Unit,
    enabled: Boolean,
) {
    // Shared by the attempt and resolution screens. index is the displayed number, nombre and
    // token reach only the image loader, and enabled = false makes the card read-only.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = "$index. ${pregunta.texto}",
            style = MaterialTheme.typography.titleMedium,
        )
        // The question's weight is shown through formatearNota.
        Text(
            text = "Puntaje: ${formatearNota(pregunta.peso)}",
            style = MaterialTheme.typography.bodySmall
        )
        if (pregunta.tieneImagen) {
            ImagenPreguntaMultiple(api, nombre, pregunta.id, clave = token)
        }
        // selectableGroup plus a selectable row with Role.RadioButton forms a single accessible
        // radio group in which the whole row is the tap target.
        Column(Modifier.selectableGroup()) {
            // The option's index is what onElegir reports and what is compared with elegida; when
            // elegida is null, no option is selected.
            pregunta.opciones.forEachIndexed { idx, opcion ->
                val selected = elegida == idx
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = selected,
                            enabled = enabled,
                            role = Role.RadioButton,
                            onClick = { onElegir(idx) },
                        )
                        .padding(horizontal = 0.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null because the row's selectable handles the tap, so a tap is
                    // not processed twice.
                    RadioButton(
                        selected = selected,
                        onClick = null,
                        enabled = enabled,
                        modifier = Modifier.padding(end = 12.dp),
                    )
                    Text(opcion)
                }
            }
        }
        // Lets the student clear the chosen option.
        if (elegida != null) {
            // Borrar reports null through the same callback as a choice.
            TextButton(
                onClick = { onElegir(null) },
                enabled = enabled,
            ) { Text("Borrar") }
        }
    }
}

@Composable
internal fun ResultadoEvaluativoAlumno(
    intento: IntentoMultiple,
    notasPublicadas: Boolean,
    onVerResolucion: () -> Unit,
) {
    // The attempt number is shown only from attempt 2 on, as in "Intento 2 · " followed by the
    // label.
    Text(
        text = if (intento.numeroIntento > 1) "Intento ${intento.numeroIntento} · ${intento.etiqueta}" else intento.etiqueta,
        style = MaterialTheme.typography.titleMedium,
    )
    PuntajeEvaluativoMultiple(intento)
    // Shown while no grade is visible yet.
    if (intento.notaVisible == null) {
        Text("Vas a ver la nota cuando tu docente la publique.")
    }
    // The resolution is offered only once grades are published and retry is not enabled for this
    // attempt.
    if (notasPublicadas && !intento.reintentoHabilitado) {
        TextButton(
            onClick = onVerResolucion,
        ) { Text("Ver resolución") }
    }
}

/**
 * Each line appears only when its values are present, so an attempt without grading data shows
 * none of them.
 */
@Composable
fun PuntajeEvaluativoMultiple(intento: IntentoMultiple) {
    val notaVisible = intento.notaVisible
    if (notaVisible != null) {
        Text("Nota ${formatearNota(notaVisible)} / 10", style = MaterialTheme.typography.titleMedium)
    }

    val puntosObtenidos = intento.puntosObtenidos
    val puntosTotales = intento.puntosTotales
    if (puntosObtenidos != null && puntosTotales != null) {
        Text("${formatearNota(puntosObtenidos)} de ${formatearNota(puntosTotales)} puntos")
    }

    val aciertos = intento.aciertos
    if (aciertos != null) {
        // A missing total is shown as 0.
        Text("$aciertos de ${intento.total ?: 0} respuestas correctas")
    }
}

@Composable
private fun ResolucionEvaluativoAlumno(
    api: EvaluativosMultipleApi,
    multiple: EvaluativoMultiple,
    modifier: Modifier,
    onVolver: () -> Unit
) {
    // resolucion is not cleared on reload, so the previous resolution stays visible until a new
    // one arrives, while the error is reset.
    val resolucion = remember(multiple.id) { mutableStateOf<ResolucionMultiple?>(null) }
    val error = remember(multiple.id) { mutableStateOf<String?>(null) }
    val recargas = remember(multiple.id) { mutableStateOf(0) }
    // Back leaves the resolution directly, with no confirmation.
    BackHandler(onBack = onVolver)

    // Reloads the resolution whenever the counter in `recargas` changes.
    LaunchedEffect(api, multiple.id, recargas.value) {
        error.value = null
        try {
            resolucion.value = api.resolucion(multiple.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.localizedMessage ?: "No se pudo cargar la resolución."
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            // The header item receives onVolver and the recargas, error and resolucion holders.
            resolucionEvaluativoItem(onVolver, multiple, recargas, error, resolucion, this)
        }
        // Stays empty until the resolution has loaded.
        itemsIndexed(resolucion.value?.preguntas ?: emptyList(), key = { _, pregunta -> pregunta.id }) { index, pregunta ->
            PreguntaMultipleAlumno(api, multiple, pregunta, index + 1)
        }
    }
}

// One question of the resolution: the student's choice, and the correct option below it.
@Composable
private fun PreguntaMultipleAlumno(api: EvaluativosMultipleApi, multiple: EvaluativoMultiple, pregunta: PreguntaMultiple, numero: Int) {
    // Read-only reuse of the question card: no token, the student's stored answer as the
    // selection, a callback that does nothing and enabled false; multiple.id is passed as the
    // image name argument.
    Card(modifier = Modifier.fillMaxWidth()) {
        PreguntaAlumnoMultipleContent(numero, pregunta, api, multiple.id, null, pregunta.respuesta, {}, false)
        // Shown only when correcta is present; an index outside the options shows empty text.
        pregunta.correcta?.let { correcta ->
            Text(
                "Respuesta correcta: ${pregunta.opciones.getOrElse(correcta) { "" }}",
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
            )
        }
    }
}
