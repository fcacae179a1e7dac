/*
 * Shows a full-screen Compose editor for grading one student's submission of a practical
 * assignment. The submission's stored correction is loaded into a view model keyed by a session
 * string, and the editor is drawn only once that correction belongs to the current session. Taps
 * on the image add pins, or start an audio comment that runs through a pending pin, microphone
 * permission, a recorder and then the model. A side panel lists each file with its grade, audio
 * comments and result chips. State shared by the nested helpers (message, pending pin, recorder)
 * lives in remembered variables in the composable.
 */
package com.valdaro.xq.ui.main

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import android.graphics.Bitmap
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.MutableState

/**
 * Green marks files judged correct and success messages; the red below marks files judged wrong.
 */
private val VerdeTp = Color(0xFF15803D)
private val RojoTp = Color(0xFFC42020)

// Editor de la corrección de una entrega: carga la corrección guardada, muestra el
// editor a pantalla completa y maneja la grabación de comentarios de audio por punto.
@Composable
fun CorreccionTpDialog(
    tp: TrabajoPracticoRecord,
    entrega: EntregaTpRecord,
    usuarioUid: String,
    editable: Boolean,
    onCerrar: () -> Unit,
    esAlumno: Boolean = false,
    onNotaCargada: (PlanillaCorreccionTp) -> Unit = {},
    modelo: CorreccionTpEditorModel = viewModel(),
) {
    // The context is passed to the audio player and recorder and to the microphone permission
    // check.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Joins user, assignment id, student uid and submission path, for example "u1:tp7:a3:path".
    // The model and the saveable state below are keyed by it, so opening another submission starts
    // clean.
    val claveSesion = "$usuarioUid:${tp.id}:${entrega.alumnoUid}:${entrega.storagePath}"
    // The saveable key is the session string, so a different submission gets its own selection.
    // first() throws on an empty file list, so the dialog needs a submission with at least one
    // file. The open page is the id (storage path) of its file.
    val pagina = rememberSaveable(claveSesion) {
        mutableStateOf(entrega.archivos.first().storagePath)
    }
    var ejercicioActivo by pagina
    // Drawing tool for taps on the image. It starts on the green tool and is saved across
    // recreation for the same session.
    val herramienta = rememberSaveable(claveSesion) { mutableStateOf<HerramientaTp?>(HerramientaTp.Verde) }
    // Al cambiar vuelve a lanzar la carga de la corrección.
    var intentoCarga by remember { mutableStateOf(0) }
    // Holds a single banner text shared by load errors, playback errors and success notices.
    // esError chooses the banner colours.
    val estadoMensaje = remember { mutableStateOf<String?>(null) }
    var mensaje by estadoMensaje
    val estadoError = remember { mutableStateOf(false) }
    var esError by estadoError
    val estadoConfirmarCierre = remember { mutableStateOf(false) }
    var confirmarCierre by estadoConfirmarCierre
    // A non-null value opens the audio dialog and blocks further taps on the image until the
    // recording is added or cancelled.
    val estadoPinPendiente = remember { mutableStateOf<PinTp?>(null) }
    val pinPendiente by estadoPinPendiente
    val estadoErrorAudio = remember { mutableStateOf<String?>(null) }
    var errorAudio by estadoErrorAudio
    // Non-null only while a recording is running. The audio dialog uses it to choose between
    // "Grabar" and "Detener y agregar".
    val estadoGrabador = remember { mutableStateOf<GrabadorAudioTp?>(null) }
    val grabadorAudio by estadoGrabador
    // The id of the pin being played, if any.
    val pinActivo = remember { mutableStateOf<String?>(null) }

    // Defaults to error styling. Callers that report success must pass false or set mensaje
    // directly.
    fun avisar(texto: String, comoError: Boolean = true) {
        mensaje = texto
        esError = comoError
    }

    // With unsaved changes this asks for confirmation instead of closing right away. The back
    // gesture, the dialog dismiss and both "Cerrar" buttons all go through here.
    val cerrarEditor = CorreccionTpDialogCerrarEditor(modelo, onCerrar, estadoConfirmarCierre)

    // One player is created per composition and shared by every pin. It is stopped on dispose and
    // before any recording starts.
    val reproductorAudio = remember { ReproductorAudioTp(context) }
    val reproducir = CorreccionTpDialogReproducir(
        reproductorAudio, scope, pinActivo, modelo, tp, entrega, estadoMensaje, estadoError,
    )

    // Clearing pinPendiente also removes the audio dialog, because that dialog is only drawn while
    // a pin is pending.
    val cancelarAudio = CorreccionTpDialogCancelarAudio(estadoGrabador, estadoErrorAudio, estadoPinPendiente)

    // Starts a recording for the pending pin; the recorder adds it by itself when it reaches its
    // limit. Playback is stopped first so the player does not overlap the recording.
    fun grabarAudio() = grabarAudio(
        reproductorAudio, context, estadoPinPendiente, pagina, estadoErrorAudio, pinActivo, modelo,
        estadoGrabador, estadoMensaje,
    )

    // Asks for RECORD_AUDIO only when the dialog finds it missing. A grant starts recording
    // straight away through grabarAudio. A denial leaves the pending pin and shows why.
    val launcherAudio = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido ->
        if (concedido) grabarAudio()
        else errorAudio = "Autorizá el uso del micrófono para grabar la devolución."
    }

    // Runs again when the session changes or when "Reintentar" bumps intentoCarga. A model that
    // already holds a correction for this key is not reloaded, so it survives recomposition and
    // configuration changes.
    LaunchedEffect(claveSesion, intentoCarga) {
        // A model left over from another submission is reset to the new key before any load, so
        // stale pins are never merged into this one.
        if (modelo.clave != claveSesion) modelo.reiniciar(claveSesion)
        if (modelo.correccion == null) {
            mensaje = null
            try {
                modelo.aplicarGuardada(cargarCorreccionTp(tp.id, entrega, esAlumno))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                avisar(e.message ?: "No se pudo cargar la corrección.")
            }
        }
    }

    // Keyed on Unit, so this runs once when the composable leaves the composition. Any playback or
    // recording still going then ends, so neither outlives the editor.
    DisposableEffect(Unit) {
        CorreccionTpDialogDisposeEffect(reproductorAudio, estadoGrabador)
    }

    // Hides a correction that belongs to another session until the effect above has reset and
    // reloaded the model. Without this check, the previous student's data could appear for one
    // frame.
    val correccion = modelo.correccion.takeIf { modelo.clave == claveSesion }
    // usePlatformDefaultWidth = false lets the dialog fill the screen instead of the platform's
    // narrow default width.
    Dialog(
        onDismissRequest = cerrarEditor,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Loading or failed state. The text shows the load error if there is one, otherwise a
        // loading notice, and "Reintentar" triggers the effect again.
        if (correccion == null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(mensaje?.takeIf { it.isNotBlank() } ?: "Cargando corrección…")
                TextButton(onClick = { intentoCarga++ }) { Text("Reintentar") }
                TextButton(onClick = cerrarEditor) { Text("Cerrar") }
            }
            // Ends the dialog content early, so the editor below is built only when a correction
            // is present.
            return@Dialog
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF7F7F5)),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .background(Color.White)
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(tp.titulo, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(10.dp))
                Text(
                    entrega.alumnoNombre,
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The banner appears only for non-blank messages. Its colours follow esError:
                // error container colours, or pale green with green text.
                mensaje?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.width(12.dp))
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = if (esError) MaterialTheme.colorScheme.errorContainer else Color(0xFFE8F5EC),
                    ) {
                        Text(
                            it,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            color = if (esError) MaterialTheme.colorScheme.onErrorContainer else VerdeTp,
                        )
                    }
                }
                Spacer(Modifier.width(16.dp))
                // One chip per file jumps to its page. The label is the 1-based position.
                entrega.archivos.forEachIndexed { indice, archivo ->
                    FilterChip(
                        selected = ejercicioActivo == archivo.storagePath,
                        onClick = { ejercicioActivo = archivo.storagePath },
                        label = { Text("${indice + 1}") },
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = cerrarEditor) { Text("Cerrar") }
            }
            // Touches reach the page only while editable and no save runs; a pending audio pin
            // blocks new pins until it is recorded or cancelled.
            pantallaCorreccionTp(
                correccion = correccion,
                editable = editable,
                habilitado = editable && !modelo.guardando,
                modelo = modelo,
                trabajo = tp,
                entrega = entrega,
                pagina = pagina,
                herramienta = herramienta,
                pinActivo = pinActivo,
                mensaje = estadoMensaje,
                error = estadoError,
                pinSeleccionado = estadoPinPendiente,
                onReproducir = reproducir,
                scope = scope,
                alNotaCargada = onNotaCargada,
            )
        }
    }

    // Shown when closing with unsaved changes. "Seguir" keeps editing. Leaving first discards the
    // model's changes, so reopening does not restore the abandoned edits.
    if (confirmarCierre) {
        AlertDialog(
            onDismissRequest = { confirmarCierre = false },
            title = { Text("Salir del corrector") },
            text = { Text("Tenés cambios sin guardar. Si salís, se pierden.") },
            dismissButton = { Button(onClick = { confirmarCierre = false }) { Text("Seguir") } },
            confirmButton = {
                OutlinedButton(onClick = {
                    modelo.reiniciar()
                    onCerrar()
                }) { Text("Salir sin guardar") }
            },
        )
    }

    // The recording dialog exists only while a pin is pending. Dismissing or cancelling it stops
    // any recording and drops the pin.
    pinPendiente?.let {
        AlertDialog(
            onDismissRequest = cancelarAudio,
            title = { Text("Comentario de audio") },
            text = {
                Column {
                    Text(if (grabadorAudio != null) "Grabando…" else "Grabá un comentario para este punto de la foto.")
                    errorAudio?.let { error ->
                        Text(error, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (grabadorAudio != null) {
                            // A running recorder skips the permission check: this press stops it
                            // and adds the audio and its pin to the page.
                            agregarAudio(
                                modelo, estadoGrabador, estadoErrorAudio, estadoMensaje,
                                estadoPinPendiente, pagina.value, it,
                            )
                        } else if (ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.RECORD_AUDIO
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            // Recording starts only once the microphone permission is granted,
                            // directly or through the launcher.
                            grabarAudio()
                        } else {
                            launcherAudio.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                ) {
                    Text(if (grabadorAudio != null) "Detener y agregar" else "Grabar")
                }
            },
            dismissButton = { TextButton(onClick = cancelarAudio) { Text("Cancelar") } },
        )
    }
}

/*
 * Builds the pieces of the photo correction screen. One piece is a row of pen-tool chips with an
 * undo button; the other is the photo area, which shows a retry notice, a spinner or the
 * correction canvas depending on load state. The photo area reads bitmap, error and retry-count
 * state owned by the caller, and bumping the retry count is its only write to that state. Tool
 * selection and stroke callbacks pass straight through to LienzoCorreccionTp.
 */
/** Selecciona la foto anterior a [indice]. */
private fun fotoAnteriorTp(onSelect: (Int) -> Unit, indice: Int) {
    // Passes indice - 1 unchecked, so at index 0 the callback receives -1.
    onSelect(indice - 1)
}

/** Selecciona la foto siguiente a [indice]. */
private fun fotoSiguienteTp(onSelect: (Int) -> Unit, indice: Int) {
    onSelect(indice + 1)
}

/** Herramientas de lápiz y botón “Deshacer último trazo”. */
@Composable
internal fun FlowRowScope.BarraCorreccionTp(
    pagina: PaginaTp,
    herramienta: HerramientaTp?,
    onSeleccionar: (HerramientaTp) -> Unit,
    onDeshacer: () -> Unit,
) {
    // One chip per tool, in enum declaration order; a chip is selected only when it equals
    // herramienta, so a null herramienta selects none.
    HerramientaTp.entries.forEach { tipo ->
        val colorLapiz = when (tipo.lapiz) {
            LapizTp.Verde -> VerdeTp
            LapizTp.Rojo -> RojoTp
            null -> MaterialTheme.colorScheme.primary
        }
        // The selected container uses the pen color at 14% alpha, tinting the chip while the label
        // keeps the full color.
        FilterChip(
            selected = herramienta == tipo,
            onClick = { onSeleccionar(tipo) },
            label = { Text(tipo.etiqueta) },
            colors = FilterChipDefaults.filterChipColors(
                labelColor = colorLapiz,
                selectedContainerColor = colorLapiz.copy(alpha = 0.14f),
                selectedLabelColor = colorLapiz,
            ),
        )
    }
    // Disabled while the page has no strokes, so onDeshacer only fires with at least one stroke
    // present.
    TextButton(onClick = onDeshacer, enabled = pagina.trazos.isNotEmpty()) {
        Text("Deshacer último trazo")
    }
}

/**
 * Contenido de la foto: aviso con reintento si no se pudo abrir, indicador de
 * carga mientras no hay bitmap, y si no el lienzo de corrección.
 */
@Composable
internal fun BoxWithConstraintsScope.FotoCorreccionTp(
    pagina: PaginaTp,
    nombre: String,
    herramienta: HerramientaTp?,
    onTrazo: (TrazoTp) -> Unit,
    onAgregarPin: (Float, Float) -> Unit,
    pinActivo: String?,
    onReproducir: (PinTp) -> Unit,
    bitmapState: MutableState<Bitmap?>,
    errorState: MutableState<Boolean>,
    reintentosState: MutableState<Int>,
) {
    val bitmap = bitmapState.value
    // The error branch wins even if bitmapState also holds a bitmap.
    if (errorState.value) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("No se pudo abrir esta foto.")
            // Bumps the retry counter, for example from 2 to 3.
            TextButton(onClick = { reintentosState.value = reintentosState.value + 1 }) {
                Text("Reintentar")
            }
        }
    } else if (bitmap == null) {
        CircularProgressIndicator()
    } else {
        // Width over height, e.g. 4000x3000 gives 1.333; in a 400x250 dp box the width becomes
        // min(400, 250 × 1.333 ≈ 333) = 333 dp, and aspectRatio makes it 250 dp tall.
        val aspecto = bitmap.width.toFloat() / bitmap.height
        // Ajusta el lienzo a la caja manteniendo la proporción de la foto.
        LienzoCorreccionTp(
            bitmap,
            pagina,
            nombre,
            herramienta,
            onTrazo,
            onAgregarPin,
            pinActivo,
            onReproducir,
            Modifier.width(minOf(maxWidth, maxHeight * aspecto)).aspectRatio(aspecto),
        )
    }
}
