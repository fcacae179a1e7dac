/*
 * Backs the TP correction editor with handlers for recording audio notes on pins, playing them
 * back, publishing the correction and closing the editor. The handlers share Compose MutableState
 * holders, read and written through small accessors, and a CorreccionTpEditorModel that keeps the
 * edited correction, the last saved one, the new audio bytes keyed by pin id and a saving flag.
 * grabarAudio starts a recorder whose callback, agregarAudio, attaches the audio and its pin to
 * the page. publicar validates the correction, then saves it in a coroutine. The composable at the
 * end wraps the content in a full-size surface.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import com.valdaro.xq.ui.theme.Nandu50
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilledIconButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.Density
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.runtime.mutableLongStateOf
import com.google.firebase.storage.FirebaseStorage
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await

private fun leerTexto(state: MutableState<String>): String = state.value

private fun leerHerramienta(state: MutableState<HerramientaTp?>): HerramientaTp? = state.value

private fun setEntero(state: MutableState<Int>, valor: Int) {
    state.value = valor
}

private fun leerEntero(state: MutableState<Int>): Int = state.value

private fun leerCampo(state: MutableState<String?>): String? = state.value

private fun leerError(state: MutableState<Boolean>): Boolean = state.value

private fun setError(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

private fun leerSalidaPendiente(state: MutableState<Boolean>): Boolean = state.value

private fun setSalidaPendiente(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

private fun leerPin(state: MutableState<PinTp?>): PinTp? = state.value

private fun leerMensaje(state: MutableState<String?>): String? = state.value

private fun leerGrabador(state: MutableState<GrabadorAudioTp?>): GrabadorAudioTp? = state.value

private fun leerPinActivo(state: MutableState<String?>): String? = state.value

private fun setTexto(state: MutableState<String?>, valor: String?) {
    state.value = valor
}

private fun setMensaje(state: MutableState<String?>, valor: String?) {
    state.value = valor
}

private fun setGrabador(state: MutableState<GrabadorAudioTp?>, valor: GrabadorAudioTp?) {
    state.value = valor
}

private fun setPin(state: MutableState<PinTp?>, valor: PinTp?) {
    state.value = valor
}

private fun setPinActivo(state: MutableState<String?>, valor: String?) {
    state.value = valor
}

/**
 * Shows the text and sets the error flag; pass esError = false for a success message.
 */
private fun avisar(mensaje: MutableState<String?>, error: MutableState<Boolean>, texto: String, esError: Boolean = true) {
    setTexto(mensaje, texto)
    setError(error, esError)
}

/**
 * Does nothing while a save is running. With unsaved changes it raises the pending-exit flag and
 * stays open. Only when correccion equals guardada does it reset the model and call alCerrar.
 */
internal fun cerrarEditor(modelo: CorreccionTpEditorModel, alCerrar: () -> Unit, salidaPendiente: MutableState<Boolean>) {
    if (modelo.guardando) return
    if (modelo.correccion != modelo.guardada) {
        setSalidaPendiente(salidaPendiente, true)
    } else {
        modelo.reiniciar()
        alCerrar()
    }
}

/**
 * Runs as the recorder's callback. It acts only while a recorder is stored, and it clears that
 * recorder before finishing it, so a repeated call does nothing.
 */
internal fun agregarAudio(
    modelo: CorreccionTpEditorModel,
    grabador: MutableState<GrabadorAudioTp?>,
    errorAudio: MutableState<String?>,
    mensaje: MutableState<String?>,
    pinNuevo: MutableState<PinTp?>,
    paginaId: String,
    pin: PinTp
) {
    val grabadorActual = leerGrabador(grabador)
    if (grabadorActual != null) {
        setGrabador(grabador, null)
        val audio =
            try {
                // A throw here is handled like a null result, so every recording failure shows the
                // same message.
                grabadorActual.terminar()
            } catch (_: Throwable) {
                null
            }
        if (audio == null) {
            setMensaje(errorAudio, "No se pudo grabar el audio. Probá grabar una nota de al menos un segundo.")
        } else {
            // The new audio notes together may not exceed 8 MB.
            val memoriaEnUso = modelo.audios.values.sumOf { guardado -> guardado.size }
            if (memoriaEnUso + audio.size > 8 * 1024 * 1024) {
                setMensaje(errorAudio, "Las nuevas notas de audio pueden pesar hasta 8 MB en total.")
            } else {
            // The audio is stored under pin.id before the pin is added to the page, so playback of
            // this pin finds the local bytes.
            modelo.audios = modelo.audios + (pin.id to audio)
            val correccion = modelo.correccion
            modelo.correccion = correccion?.cambiarPagina(paginaId) { it.copy(pines = it.pines + pin) }
            setTexto(mensaje, null)
            setPin(pinNuevo, null)
            }
        }
    }
}

/**
 * Does nothing unless a pending pin exists. The page id is read now, so the note goes to the page
 * where recording began even if the page changes before the recorder finishes.
 */
internal fun grabarAudio(
    reproductor: ReproductorAudioTp,
    context: Context,
    pinNuevo: MutableState<PinTp?>,
    pagina: MutableState<String>,
    errorAudio: MutableState<String?>,
    pinActivo: MutableState<String?>,
    modelo: CorreccionTpEditorModel,
    grabador: MutableState<GrabadorAudioTp?>,
    mensaje: MutableState<String?>
) {
    val pin = leerPin(pinNuevo)
    if (pin != null) {
        val paginaId = leerTexto(pagina)
        setMensaje(errorAudio, null)
        // Playback is stopped and the active pin cleared before recording, so the two never
        // overlap.
        reproductor.cerrar()
        setPinActivo(pinActivo, null)
        try {
            setGrabador(grabador, GrabadorAudioTp(context) { agregarAudio(modelo, grabador, errorAudio, mensaje, pinNuevo, paginaId, pin) })
        } catch (_: Exception) {
            // Any exception from creating the recorder is reported as a microphone access failure.
            setMensaje(errorAudio, "No se pudo acceder al micrófono.")
        }
    }
}

/**
 * Discards the recording and the pending pin without adding anything to the correction.
 */
internal fun cancelarAudio(
    grabador: MutableState<GrabadorAudioTp?>,
    errorAudio: MutableState<String?>,
    pinNuevo: MutableState<PinTp?>
) {
    leerGrabador(grabador)?.cerrar()
    setGrabador(grabador, null)
    setMensaje(errorAudio, null)
    setPin(pinNuevo, null)
}

internal fun reproducir(
    reproductor: ReproductorAudioTp,
    scope: CoroutineScope,
    pinActivo: MutableState<String?>,
    modelo: CorreccionTpEditorModel,
    trabajo: TrabajoPracticoRecord,
    entrega: EntregaTpRecord,
    mensaje: MutableState<String?>,
    error: MutableState<Boolean>,
    pin: PinTp
) {
    // Tapping the pin that is already playing stops it. Any other pin stops the current playback
    // and starts its own.
    if (leerPinActivo(pinActivo) == pin.id) {
        reproductor.cerrar()
        setPinActivo(pinActivo, null)
    } else {
        reproductor.cerrar()
        setPinActivo(pinActivo, pin.id)
        scope.launch {
            try {
                // Unsaved audio in the model comes first; only pins without local bytes are
                // fetched by trabajo, student uid and pin id.
                val audio = modelo.audios[pin.id] ?: obtenerAudioCorreccionTp(
                    trabajo.id,
                    entrega.alumnoUid,
                    pin.id
                )
                // Another pin may have been selected while the audio was loading.
                if (leerPinActivo(pinActivo) != pin.id) return@launch
                reproductor.reproducir(audio) { ok ->
                    setPinActivo(pinActivo, null)
                    if (!ok) avisar(mensaje, error, "No se pudo reproducir el audio.")
                }
            } catch(e: CancellationException) {
                // Rethrown so coroutine cancellation is not reported as a playback error.
                throw e
            } catch(e: Exception) {
                // The error is shown only if this pin is still the active one, so a late failure
                // does not override a newer selection.
                if (leerPinActivo(pinActivo) == pin.id) {
                    setPinActivo(pinActivo, null)
                    avisar(mensaje, error, e.message ?: "No se pudo reproducir el audio.")
                }
            }
        }
    }
}

private fun publicar(
    modelo: CorreccionTpEditorModel,
    scope: CoroutineScope,
    mensaje: MutableState<String?>,
    error: MutableState<Boolean>,
    trabajo: TrabajoPracticoRecord,
    entrega: EntregaTpRecord,
    onNotaCargada: (PlanillaCorreccionTp) -> Unit,
    correccion: CorreccionTp
) {
    // The first non-null problem wins: grade checks run before publication checks.
    val problema = correccion.validarNotas() ?: correccion.validarPublicacion()
    if (problema != null) {
        avisar(mensaje, error, problema)
    } else {
        // Set before the coroutine starts so that cerrarEditor refuses to close during the save;
        // the finally block always clears it.
        modelo.guardando = true
        scope.launch {
            try {
                val guardado = guardarCorreccionTp(trabajo.id, entrega.alumnoUid, correccion, modelo.audios)
                modelo.aplicarGuardada(guardado.correccion)
                // The grade sheet callback runs only when the save returned a planilla.
                guardado.planilla?.let(onNotaCargada)
                avisar(
                    mensaje,
                    error,
                    resumenGuardadoCorreccionTp(guardado, trabajo.asignatura),
                    false
                )
            } catch(e: CancellationException) {
                throw e
            } catch(e: Exception) {
                avisar(mensaje, error, e.message ?: "No se pudo guardar la corrección.")
            } finally {
                modelo.guardando = false
            }
        }
    }
}

/**
 * Passes every argument unchanged to contenidoCorreccionTp inside a full-size surface that uses
 * the theme's surface color.
 */
@Composable
internal fun pantallaCorreccionTp(
    correccion: CorreccionTp,
    editable: Boolean,
    habilitado: Boolean,
    modelo: CorreccionTpEditorModel,
    trabajo: TrabajoPracticoRecord,
    entrega: EntregaTpRecord,
    pagina: MutableState<String>,
    herramienta: MutableState<HerramientaTp?>,
    pinActivo: MutableState<String?>,
    mensaje: MutableState<String?>,
    error: MutableState<Boolean>,
    pinSeleccionado: MutableState<PinTp?>,
    onReproducir: (PinTp) -> Unit,
    scope: CoroutineScope,
    alNotaCargada: (PlanillaCorreccionTp) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface
    ) {
        contenidoCorreccionTp(
            correccion,
            editable,
            habilitado,
            modelo,
            trabajo,
            entrega,
            pagina,
            herramienta,
            pinActivo,
            mensaje,
            error,
            pinSeleccionado,
            onReproducir,
            scope,
            alNotaCargada
        )
    }
}

/**
 * The open page with its tools beside the grades, the photo order, the publication settings and
 * the save button; side by side on wide screens, one under the other otherwise. Only a teacher
 * (editable) gets the fields; habilitado is false while a save runs. Each change replaces the
 * model's correction.
 */
@Composable
private fun contenidoCorreccionTp(
    correccion: CorreccionTp,
    editable: Boolean,
    habilitado: Boolean,
    modelo: CorreccionTpEditorModel,
    trabajo: TrabajoPracticoRecord,
    entrega: EntregaTpRecord,
    pagina: MutableState<String>,
    herramienta: MutableState<HerramientaTp?>,
    pinActivo: MutableState<String?>,
    mensaje: MutableState<String?>,
    error: MutableState<Boolean>,
    pinSeleccionado: MutableState<PinTp?>,
    onReproducir: (PinTp) -> Unit,
    scope: CoroutineScope,
    alNotaCargada: (PlanillaCorreccionTp) -> Unit
) {
    // The open page is kept by id (its file's storage path), so it follows its photo when the
    // pages are reordered.
    val indice = correccion.paginas.indexOfFirst { it.id == leerTexto(pagina) }.coerceAtLeast(0)
    val actual = correccion.paginas[indice]
    val nombre = entrega.archivos.firstOrNull { it.storagePath == actual.id }?.fileName ?: "Foto ${indice + 1}"
    val cambiar = { nueva: CorreccionTp -> modelo.correccion = nueva }
    // Strokes and pins apply to the model's latest value, so quick gestures don't drop each other.
    val cambiarPagina = { cambio: (PaginaTp) -> PaginaTp ->
        modelo.correccion = modelo.correccion?.cambiarPagina(actual.id, cambio)
    }
    val fotos: @Composable (Modifier, Boolean) -> Unit = { modifier, amplio ->
        ColumnaFotosTp(
            cargarImagen = {
                cargarImagenEntregaTp(
                    FirebaseStorage.getInstance().reference.child(actual.id).downloadUrl.await().toString()
                )
            },
            nombreFoto = nombre,
            pagina = actual,
            indice = indice,
            total = correccion.paginas.size,
            herramienta = leerHerramienta(herramienta)?.takeIf { habilitado },
            onCambiarHerramienta = { herramienta.value = it },
            onCambiarPagina = { pagina.value = correccion.paginas[it].id },
            onTrazo = { trazo -> cambiarPagina { it.copy(trazos = it.trazos + trazo) } },
            onDeshacer = { cambiarPagina { it.copy(trazos = it.trazos.dropLast(1)) } },
            // The pin waits in pinSeleccionado until its audio is recorded; one at a time.
            onAgregarPin = { x, y ->
                if (leerPin(pinSeleccionado) == null) {
                    setPin(pinSeleccionado, PinTp(UUID.randomUUID().toString(), x, y))
                }
            },
            pinActivo = leerPinActivo(pinActivo),
            onReproducir = onReproducir,
            modifier = modifier,
            amplio = amplio,
        )
    }
    val panel: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            NotasCorreccionTp(correccion, mostrarCampos = editable, editar = habilitado, onCambiar = cambiar)
            if (editable) {
                // Removes the page's newest audio pin together with its unsaved audio.
                OutlinedButton(
                    onClick = {
                        actual.pines.lastOrNull()?.let { pin -> modelo.audios = modelo.audios - pin.id }
                        cambiarPagina { it.copy(pines = it.pines.dropLast(1)) }
                    },
                    enabled = habilitado && actual.pines.isNotEmpty()
                ) {
                    Text("Deshacer último pin (${actual.pines.size})")
                }
                ReordenarFotosTp(indice > 0, indice < correccion.paginas.lastIndex) { paso ->
                    cambiar(correccion.moverPagina(indice, indice + paso))
                }
                PublicacionCorreccionTpPanel(correccion, habilitado) { cambiar(correccion.copy(publicacion = it)) }
                Button(
                    onClick = {
                        publicar(modelo, scope, mensaje, error, trabajo, entrega, alNotaCargada, correccion)
                    },
                    enabled = habilitado
                ) {
                    Text(
                        when {
                            modelo.guardando -> "Guardando…"
                            correccion.publicacion.programar -> "Guardar y programar"
                            else -> "Guardar y compartir"
                        }
                    )
                }
            }
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        if (maxWidth >= 720.dp) {
            Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                fotos(Modifier.weight(1f).fillMaxHeight(), true)
                panel(Modifier.width(340.dp).fillMaxHeight().verticalScroll(rememberScrollState()))
            }
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                fotos(Modifier.fillMaxWidth(), false)
                panel(Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Ticks once a minute, so texts that depend on the time (a scheduled publication) stay current.
 */
@Composable
internal fun rememberMinuteClock(): Long {
    var ahora by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000 - ahora % 60_000)
            ahora = System.currentTimeMillis()
        }
    }
    return ahora
}

/*
 * Renders a stateless up/down control that only reports a -1 or +1 step; the caller keeps the
 * photo order and decides which direction is enabled.
 */
// Shows the photo-order heading and the two buttons that move a photo back (-1) or forward (+1).
@Composable
private fun ReordenarFotosTp(anterior: Boolean, siguiente: Boolean, onMover: (Int) -> Unit) {
    Column {
        Text("Orden de las fotos", style = MaterialTheme.typography.titleSmall)
        // FlowRow wraps the buttons onto a new line on narrow widths.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled buttons ignore clicks, so onMover(-1) fires only while anterior is true,
            // and onMover(1) only while siguiente is.
            OutlinedButton(onClick = { onMover(-1) }, enabled = anterior) {
                Text("⬆ Subir") }
            OutlinedButton(onClick = { onMover(1) }, enabled = siguiente) {
                Text("⬇ Bajar") }
        }
    }
}

/*
 * Renders the grading section of a correction as editable fields, a placeholder message or a
 * read-only summary. Every edit builds a new CorreccionTp with copy and passes it to onCambiar
 * without changing the shown value. The caller owns the state and must pass the updated value back
 * before the change appears. Points are addressed by their list index throughout.
 */
// Shows the grade and notes of a correction, with editable fields when allowed and a
// read-only summary otherwise.
@Composable
private fun NotasCorreccionTp(
    correccion: CorreccionTp,
    mostrarCampos: Boolean,
    editar: Boolean,
    onCambiar: (CorreccionTp) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Calificación", style = MaterialTheme.typography.titleMedium)
        // mostrarCampos is checked before revision, so the fields show even when no correction is
        // published; editar only enables or disables them.
        if (mostrarCampos) {
            NotaCampoTp(
                etiqueta = "Nota final (0 a 10)",
                valor = correccion.notaFinal,
                editar = editar,
                modifier = Modifier.fillMaxWidth(),
                onCambiar = { texto -> onCambiar(correccion.copy(notaFinal = texto)) }
            )
            // Each callback captures this pass's index i and replaces the whole list, so the other
            // points keep their values.
            correccion.puntos.forEachIndexed { i, punto ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Titles are cut to 120 characters, so pasting 150 characters keeps the first
                    // 120.
                    OutlinedTextField(
                        value = punto.titulo,
                        onValueChange = { texto ->
                            onCambiar(correccion.copy(puntos = correccion.puntos.mapIndexed { indice, actual ->
                                if (indice == i) actual.copy(titulo = texto.take(120)) else actual
                            }))
                        },
                        modifier = Modifier.weight(1f),
                        enabled = editar,
                        label = { Text("Punto ${i + 1}") },
                        singleLine = true
                    )
                    // Unlike the title, the note text is passed on unchanged here.
                    NotaCampoTp(
                        etiqueta = "Nota",
                        valor = punto.nota,
                        editar = editar,
                        modifier = Modifier.width(78.dp),
                        onCambiar = { texto ->
                            onCambiar(correccion.copy(puntos = correccion.puntos.mapIndexed { indice, actual ->
                                if (indice == i) actual.copy(nota = texto) else actual
                            }))
                        }
                    )
                    // The point is removed from a mutable copy, so the shown list stays untouched.
                    // Later points shift down one and are renumbered: removing point 2 of 3 turns
                    // "Punto 3" into "Punto 2".
                    TextButton(
                        onClick = {
                            onCambiar(correccion.copy(puntos = correccion.puntos.toMutableList().apply { removeAt(i) }))
                        },
                        enabled = editar
                    ) {
                        Text("Quitar punto ${i + 1}")
                    }
                }
            }
            // Adding is disabled once there are 20 points; each new point starts with a blank
            // title and note.
            OutlinedButton(
                onClick = {
                    onCambiar(correccion.copy(puntos = correccion.puntos + PuntoTp(titulo = "", nota = "")))
                },
                enabled = editar && correccion.puntos.size < 20
            ) {
                Icon(Icons.Outlined.Add, contentDescription = null)
                Text("Agregar punto")
            }
        } else if (correccion.revision == 0L) {
            Text("Todavía no hay una corrección publicada.")
        } else {
            Text(
                buildString {
                    append("Nota final: ")
                    // A blank grade, including one of only spaces, shows "Sin nota"; each point
                    // below follows the same rule.
                    append(correccion.notaFinal.ifBlank { "Sin nota" })
                },
                fontWeight = FontWeight.SemiBold
            )
            correccion.puntos.forEach { punto ->
                Text("${punto.titulo} · ${punto.nota.ifBlank { "Sin nota" }}")
            }
        }
    }
}

/*
 * Builds changed copies of a CorreccionTp or its publication settings and passes them to a
 * callback, leaving the originals untouched. The panel shows a status line computed from the
 * correction and the value of rememberMinuteClock. Each of its controls reports a copy of the
 * publication with one field changed. The editar flag disables every control when false.
 */
// Helpers that add, edit and remove the points of a correction, and the composables that show the
// publication settings panel and the option checkboxes.

private fun agregarPunto(tp: CorreccionTp, onCambiar: (CorreccionTp) -> Unit) {
    // The new point's name comes from the current count. With two points the new one is "Punto 3".
    // After a removal, a later addition can repeat an existing name.
    onCambiar(tp.copy(puntos = tp.puntos + PuntoTp("Punto ${tp.puntos.size + 1}")))
}

private fun quitarPunto(tp: CorreccionTp, indice: Int, onCambiar: (CorreccionTp) -> Unit) {
    // An index outside the list matches no element, so the callback gets an unchanged list of
    // points.
    onCambiar(tp.copy(puntos = tp.puntos.filterIndexed { i, _ -> i != indice }))
}

/**
 * Only the point at indice gets the new nota. An index out of range leaves every point as it was.
 */
private fun editarNotaPunto(tp: CorreccionTp, indice: Int, nota: String, onCambiar: (CorreccionTp) -> Unit) {
    onCambiar(
        tp.copy(
            puntos = tp.puntos.mapIndexed { i, punto ->
                if (i == indice) punto.copy(nota = nota) else punto
            }
        )
    )
}

@Composable
private fun PublicacionCorreccionTpPanel(
    tp: CorreccionTp,
    editar: Boolean,
    onCambiar: (PublicacionCorreccionTp) -> Unit
) {
    val pub = tp.publicacion
    val ahora = rememberMinuteClock()

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Publicación", style = MaterialTheme.typography.titleMedium)
        Text(
            estadoPublicacionTp(tp, ahora),
            style = MaterialTheme.typography.bodySmall
        )
        PublicacionSelector(
            programar = pub.programar,
            onProgramarChange = remember(onCambiar, pub) { { onCambiar(pub.copy(programar = it)) } },
            publicarEnMillis = pub.publicarEn,
            onFechaChange = remember(onCambiar, pub) { { onCambiar(pub.copy(publicarEn = it)) } },
            enabled = editar
        )
        OpcionCorreccionTp(
            texto = "Avisar al alumno cuando pueda verla",
            marcada = pub.avisar,
            habilitada = editar,
            onCambiar = remember(onCambiar, pub) { { onCambiar(pub.copy(avisar = it)) } }
        )
        OpcionCorreccionTp(
            texto = "Cargar la nota final en la planilla de calificaciones",
            marcada = pub.cargarNota,
            habilitada = editar,
            onCambiar = remember(onCambiar, pub) { { onCambiar(pub.copy(cargarNota = it)) } }
        )
    }
}

@Composable
private fun OpcionCorreccionTp(
    texto: String,
    marcada: Boolean,
    habilitada: Boolean,
    onCambiar: (Boolean) -> Unit
) {
    // The whole row toggles. The Checkbox has a null onCheckedChange, so a tap reaches only this
    // handler and flips the value once. Role.Checkbox gives the row checkbox semantics.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(
                value = marcada,
                enabled = habilitada,
                role = Role.Checkbox,
                onValueChange = onCambiar
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = marcada, onCheckedChange = null, enabled = habilitada)
        Text(
            texto,
            modifier = Modifier.padding(start = 4.dp),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/*
 * Shows a labeled, single-line decimal text field whose state lives with the caller. Each edit
 * goes to onCambiar, and the field only changes when the caller passes the new text back as valor.
 */
// A decimal input field with a label that limits the typed text to six characters.
@Composable
private fun NotaCampoTp(
    etiqueta: String,
    valor: String,
    editar: Boolean,
    modifier: Modifier,
    onCambiar: (String) -> Unit
) {
    // The decimal keyboard type only picks the soft keyboard, so pasted non-numeric text still
    // reaches onCambiar if it is short enough.
    OutlinedTextField(
        value = valor,
        onValueChange = remember(onCambiar) {
            { nuevo: String ->
                if (nuevo.length <= 6) {
                    // Longer input is dropped without notice, so the field keeps its last value.
                    // For example, pasting "1234.567" (eight characters) changes nothing.
                    onCambiar(nuevo)
                }
            }
        },
        modifier = modifier,
        enabled = editar,
        label = { Text(etiqueta) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    )
}

/*
 * Displays one page of a photo set for correction. It loads the page's bitmap in the background,
 * offers previous and next buttons, and draws the page's strokes and pins over the photo. When a
 * tool is selected, a gesture layer turns touches into strokes or pin positions and reports them
 * through callbacks. With no tool selected, the page is read-only and offers playback buttons for
 * its pins. The page data and all edits belong to the caller, who receives every change through a
 * callback and passes back an updated pagina.
 */
/**
 * indice is zero-based and total is the number of pages. A null herramienta hides the toolbar and
 * the gesture layer, so only playback is offered.
 */
@Composable
private fun ColumnaFotosTp(
    cargarImagen: suspend () -> Bitmap?,
    nombreFoto: String,
    pagina: PaginaTp,
    indice: Int,
    total: Int,
    herramienta: HerramientaTp?,
    onCambiarHerramienta: (HerramientaTp) -> Unit,
    onCambiarPagina: (Int) -> Unit,
    onTrazo: (TrazoTp) -> Unit,
    onDeshacer: () -> Unit,
    onAgregarPin: (Float, Float) -> Unit,
    pinActivo: String?,
    onReproducir: (PinTp) -> Unit,
    modifier: Modifier,
    amplio: Boolean,
) {
    // La imagen se carga al desplegar la página y se vuelve a pedir al cambiar
    // de página o al reintentar.
    val imagen = remember(pagina.id) { mutableStateOf<Bitmap?>(null) }
    // Keyed to pagina.id, so moving to another page starts with the error cleared.
    val errorImagen = remember(pagina.id) { mutableStateOf(false) }
    // This holds only a retry counter; raising it changes a key of the effect below, which makes
    // the load run again.
    val indiceCambio = remember(pagina.id) { mutableStateOf(0) }

    // A change of either key cancels the running load and starts a new one.
    LaunchedEffect(pagina.id, indiceCambio.value) {
        errorImagen.value = false
        try {
            imagen.value = cargarImagen()
            // A load that returns null counts as a failure, just as a thrown exception does.
            errorImagen.value = imagen.value == null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorImagen.value = true
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Navegación entre páginas.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With total = 3, indice 0 disables this button and indice 2 disables Next, so
            // onCambiarPagina only receives indices from 0 to total - 1.
            TextButton(
                onClick = { onCambiarPagina(indice - 1) },
                enabled = indice > 0,
            ) {
                Text("◀ Anterior", style = MaterialTheme.typography.labelMedium)
            }
            // Shows the page number from one, so indice 0 with total 3 reads "Página 1 de 3".
            Text(
                text = "Página ${indice + 1} de $total",
                style = MaterialTheme.typography.titleSmall,
            )
            TextButton(
                onClick = { onCambiarPagina(indice + 1) },
                enabled = indice < total - 1,
            ) {
                Text("Siguiente ▶", style = MaterialTheme.typography.labelMedium)
            }
        }
        // Barra de herramientas: pasa a otro renglón si no entra en el ancho.
        if (herramienta != null) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The tool chips and the undo button, enabled only while the page has a stroke.
                BarraCorreccionTp(
                    pagina = pagina,
                    herramienta = herramienta,
                    onSeleccionar = onCambiarHerramienta,
                    onDeshacer = onDeshacer,
                )
            }
            if (herramienta == HerramientaTp.Audio) {
                Text(
                    text = "Tocá la foto para ubicar la nota de audio.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // En pantallas amplias la foto llena el espacio sobrante;
        // si no, mantiene una altura fija.
        val altura = if (amplio) Modifier.weight(1f) else Modifier.height(420.dp)
        // The box gives its children its own measured constraints; the canvas keeps the photo's
        // proportions inside them.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .then(altura)
                .background(Nandu50),
            contentAlignment = Alignment.Center,
        ) {
            // The photo with its retry notice, spinner or correction canvas, sized to the box.
            FotoCorreccionTp(
                pagina = pagina,
                nombre = nombreFoto,
                herramienta = herramienta,
                onTrazo = onTrazo,
                onAgregarPin = onAgregarPin,
                pinActivo = pinActivo,
                onReproducir = onReproducir,
                bitmapState = imagen,
                errorState = errorImagen,
                reintentosState = indiceCambio,
            )
        }
    }
}

/*
 * Shows a submitted photo stretched to fill its box, draws the saved strokes over it and, while a
 * pencil is active, the stroke being drawn, then lays audio pin buttons on top. The chosen tool
 * decides the input. A pencil turns each drag into a stroke, collecting normalized samples in the
 * shared list enCurso and handing the finished stroke out when the finger lifts. The audio tool
 * turns a tap into a pin at normalized coordinates. Any other tool adds no drawing input. Points
 * are kept as 0..1 fractions of the box, so they still line up after a resize.
 */
// --- Lienzo de la foto: Canvas para escribir + pines de audio -------------

/** Foto entregada con lienzo de corrección. Con un lápiz elegido el
 * profesor dibuja; con la herramienta de audio toca para crear un pin en esa
 * posición; y los pines existentes se tocan para escucharlos. */
@Composable
internal fun LienzoCorreccionTp(
    imagen: Bitmap,
    pagina: PaginaTp,
    nombre: String,
    herramienta: HerramientaTp?,
    onTrazo: (TrazoTp) -> Unit,
    onAgregarPin: (Float, Float) -> Unit,
    pinActivo: String?,
    onReproducir: (PinTp) -> Unit,
    modifier: Modifier,
) {
    val imagenBitmap = remember(imagen) { imagen.asImageBitmap() }
    // Keyed on page and tool, so switching either one drops a half-drawn stroke. It is a snapshot
    // state list, so the Canvas redraws as each sample arrives.
    val enCurso = remember(pagina.id, herramienta) { mutableStateListOf<MuestraTp>() }
    // The pointerInput coroutines restart only when their keys change, so they read these updated
    // holders to call the latest callbacks.
    val publicarTrazo by rememberUpdatedState(onTrazo)
    val agregarPin by rememberUpdatedState(onAgregarPin)
    // Measured box size, used only to place pins. It starts at zero, so before the first layout
    // every pin sits at minus one radius.
    var tamano by remember { mutableStateOf(IntSize.Zero) }
    val lapiz = herramienta?.lapiz

    val entrada = when {
        lapiz != null -> Modifier.pointerInput(pagina.id, lapiz) {
            awaitEachGesture {
                val primerPunto = awaitFirstDown()
                // Divides by the input area size and clamps to 0..1. For example, x = 150 on a 300
                // px width gives 0.5, and a drag past the edge sticks to 0 or 1.
                fun normalizar(p: Offset) = MuestraTp(
                    (p.x / size.width).coerceIn(0f, 1f),
                    (p.y / size.height).coerceIn(0f, 1f),
                )
                enCurso += normalizar(primerPunto.position)
                var levantado = false
                while (!levantado) {
                    val evento = awaitPointerEvent()
                    // Only the finger that started the stroke is followed. If it goes missing or
                    // is released, the stroke ends.
                    val puntero = evento.changes.firstOrNull { it.id == primerPunto.id }
                    if (puntero == null || !puntero.pressed) {
                        levantado = true
                    } else {
                        enCurso += normalizar(puntero.position)
                        // Consuming the changes keeps ancestors such as scroll containers from
                        // also acting on the drag.
                        evento.changes.forEach { it.consume() }
                    }
                }
                // The samples are copied first because the shared list is cleared and reused for
                // the next stroke.
                val trazo = enCurso.toList()
                enCurso.clear()
                // A touch with no movement leaves one sample and is discarded rather than
                // published.
                if (trazo.size > 1) {
                    publicarTrazo(TrazoTp(lapiz, trazo))
                }
            }
        }
        herramienta == HerramientaTp.Audio -> Modifier.pointerInput(pagina.id) {
            detectTapGestures { toque ->
                agregarPin(
                    (toque.x / size.width).coerceIn(0f, 1f),
                    (toque.y / size.height).coerceIn(0f, 1f),
                )
            }
        }
        else -> Modifier
    }

    Box(modifier.clipToBounds().onSizeChanged { tamano = it }) {
        Canvas(
            Modifier
                .fillMaxSize()
                .then(entrada)
                .semantics { contentDescription = "Foto entregada: $nombre" },
        ) {
            // The destination size is the canvas size, so the image is scaled to fill it without
            // keeping its aspect ratio.
            drawImage(
                image = imagenBitmap,
                dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
            )
            // Trazos ya guardados y, si hay lápiz, el trazo en curso.
            pagina.trazos.forEach { dibujarTrazoTp(it.color, it.puntos) }
            // The live stroke uses the current pencil's color until it is published and returned
            // in pagina.trazos.
            if (lapiz != null && enCurso.isNotEmpty()) dibujarTrazoTp(lapiz, enCurso)
        }
        pagina.pines.forEachIndexed { indice, pin ->
            val radio = 20.dp
            FilledIconButton(
                onClick = { onReproducir(pin) },
                modifier = Modifier
                    .offset {
                        // The radius is subtracted so the button is centered on the pin. For
                        // example, x = 0.5 on 400 px with a 40 px radius gives an offset of 160.
                        IntOffset(
                            (pin.x * tamano.width - radio.toPx()).roundToInt(),
                            (pin.y * tamano.height - radio.toPx()).roundToInt(),
                        )
                    }
                    .size(radio * 2)
                    .semantics {
                        // The playing pin is matched by id, and both its description and its icon
                        // switch to the stop state.
                        contentDescription = if (pin.id == pinActivo) {
                            "Audio ${indice + 1} en reproducción"
                        } else {
                            "Audio ${indice + 1}"
                        }
                    },
            ) {
                Icon(
                    if (pin.id == pinActivo) Icons.Default.Close else Icons.Default.PlayArrow,
                    contentDescription = null,
                )
            }
        }
    }
}

/*
 * Helpers for a correction canvas that places audio pins and draws pen strokes, all kept in
 * normalised 0..1 coordinates so they follow any canvas size. Pointer changes become samples with
 * position and pressure, and drawing scales samples back to the current pixel size. Small setter
 * and getter functions write or read Compose state holders for callers.
 */
private fun lienzoCorreccionTpSize(state: MutableState<IntSize>): IntSize = state.value

/**
 * Scales the pin's normalised point by the size read through lienzoCorreccionTpSize, then moves it
 * up and left by f dp. For example, x 0.5 on a 400 px width with f 12 dp at density 2 gives 200 −
 * 24 = 176.
 */
private fun lienzoCorreccionTpOffset(tp: PinTp, f: Float, state: MutableState<IntSize>, density: Density): IntOffset = with(density) {
    val intSize = lienzoCorreccionTpSize(state)
    val local = f.dp.toPx()
    IntOffset(((tp.x * intSize.width) - local).roundToInt(), ((tp.y * intSize.height) - local).roundToInt())
}

/**
 * Pins are numbered from 1, and the label offers stopping when s equals this pin's id.
 */
private fun lienzoCorreccionTpDescription(s: String, tp: PinTp, i: Int, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = (if (s == tp.id) "Detener audio " else "Escuchar audio ") + (i + 1)
}

@Composable
private fun lienzoCorreccionTpIcon(s: String, tp: PinTp) {
    // Shows the same stop or play choice as the description.
    Text(if (s == tp.id) "■" else "▶")
}

private val VerdeTp = Color(0xFF15803D)

private val RojoTp = Color(0xFFC42020)

// Position normalised to the canvas size; pressure is only read from a stylus.
internal fun PointerInputChange.muestraTp(size: IntSize): MuestraTp = MuestraTp(
    (position.x / size.width).coerceIn(0f, 1f),
    (position.y / size.height).coerceIn(0f, 1f),
    if (type == PointerType.Stylus) pressure.coerceIn(0f, 1f) else 0.5f
)

private fun DrawScope.dibujarTrazoTp(color: LapizTp, puntos: List<MuestraTp>) {
    val tinta = if (color == LapizTp.Verde) VerdeTp else RojoTp
    // The base width is 0.5% of the shorter side, but never below 1.5 px; a 400 px side gives 2
    // px.
    val anchoBase = (size.minDimension * 0.005f).coerceAtLeast(1.5f)
    puntos.firstOrNull()?.let { first ->
        if (puntos.size == 1) {
            // A single sample becomes a dot whose radius is half the width; pressure 0.5 with base
            // 2 gives 1.05.
            drawCircle(tinta, anchoBase * (0.55f + first.presion) / 2f, dibujarTrazoTpPosicion(this, first))
        } else {
            // Each segment joins two neighbouring samples, with its width taken from their mean
            // pressure, so the width varies along the stroke.
            puntos.indices.drop(1).forEach { i ->
                val previa = puntos[i - 1]
                val siguiente = puntos[i]
                drawLine(
                    color = tinta,
                    strokeWidth = anchoBase * (0.55f + ((previa.presion + siguiente.presion) / 2f)),
                    cap = StrokeCap.Round,
                    start = dibujarTrazoTpPosicion(this, previa),
                    end = dibujarTrazoTpPosicion(this, siguiente)
                )
            }
        }
    }
}

/**
 * Turns a normalised sample back into pixels for the current draw size.
 */
private fun dibujarTrazoTpPosicion(scope: DrawScope, tp: MuestraTp): Offset = Offset(tp.x * scope.size.width, tp.y * scope.size.height)

/**
 * These setters only assign the value, and Compose then recomposes whatever reads that state.
 */
private fun correccionTpDialogSetText4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun correccionTpDialogSetTool7(state: MutableState<HerramientaTp>, tp: HerramientaTp) {
    state.value = tp
}

private fun correccionTpDialogSetText13(state: MutableState<String>, s: String) {
    state.value = s
}

private fun correccionTpDialogSetPin22(state: MutableState<PinTp?>, tp: PinTp) {
    state.value = tp
}

private fun correccionTpDialogSetText25(state: MutableState<String>, s: String) {
    state.value = s
}

private fun correccionTpDialogSetRecorder28(state: MutableState<GrabadorAudioTp?>, tp: GrabadorAudioTp?) {
    state.value = tp
}

private fun correccionTpDialogSetText31(state: MutableState<String>, s: String) {
    state.value = s
}

private fun columnaFotosTpSetBitmap(state: MutableState<Bitmap?>, bitmap: Bitmap?) {
    state.value = bitmap
}

/**
 * Returns the lambda the state holds at the moment of the call.
 */
private fun lienzoCorreccionTpOnStroke(state: State<(TrazoTp) -> Unit>): (TrazoTp) -> Unit = state.value

private fun lienzoCorreccionTpOnMove(state: State<(Float, Float) -> Unit>): (Float, Float) -> Unit = state.value
