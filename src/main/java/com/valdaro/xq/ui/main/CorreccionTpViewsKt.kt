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
    // The context is passed to the audio player and recorder, to cacheTp and to the microphone
    // permission check.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Joins user, assignment id, student uid and submission path, for example "u1:tp7:a3:path".
    // The model and the saveable state below are keyed by it, so opening another submission starts
    // clean.
    val claveSesion = "$usuarioUid:${tp.id}:${entrega.alumnoUid}:${entrega.storagePath}"
    val archivosPorPath = remember(entrega.archivos) {
        entrega.archivos.associateBy { it.storagePath }
    }
    // The saveable key is the session string, so a different submission gets its own selection.
    // first() throws on an empty file list, so the dialog needs a submission with at least one
    // file.
    var ejercicioActivo by rememberSaveable(claveSesion) {
        mutableStateOf(entrega.archivos.first().storagePath)
    }
    // Drawing tool for taps on the image. It starts on the green tool and is saved across
    // recreation for the same session.
    var herramienta by rememberSaveable(claveSesion) { mutableStateOf(HerramientaTp.Verde) }
    // Al cambiar vuelve a lanzar la carga de la corrección.
    var intentoCarga by remember { mutableStateOf(0) }
    // Holds a single banner text shared by load errors, sync errors, playback errors and success
    // notices. esError chooses the banner colours.
    var mensaje by remember { mutableStateOf<String?>(null) }
    var esError by remember { mutableStateOf(false) }
    var confirmarCierre by remember { mutableStateOf(false) }
    // A non-null value opens the audio dialog and blocks further taps on the image until the
    // recording is added or cancelled.
    var pinPendiente by remember { mutableStateOf<PinTp?>(null) }
    var errorAudio by remember { mutableStateOf<String?>(null) }
    // Non-null only while a recording is running. The audio dialog uses it to choose between
    // "Grabar" and "Detener y agregar".
    var grabadorAudio by remember { mutableStateOf<GrabadorAudioTp?>(null) }
    // Tapped point of the pending audio pin, passed to the image view as its target marker. It is
    // cleared once the audio is added.
    var posicionPendienteAudio by remember { mutableStateOf<Offset?>(null) }

    // Defaults to error styling. Callers that report success must pass false or set mensaje
    // directly.
    fun avisar(texto: String, comoError: Boolean = true) {
        mensaje = texto
        esError = comoError
    }

    // When the model reports unsaved changes, this asks for confirmation instead of closing right
    // away. The back gesture, the dialog dismiss and both "Cerrar" buttons all go through here.
    fun cerrarEditor() {
        if (modelo.hayCambiosSinGuardar) confirmarCierre = true else onCerrar()
    }

    // One player is created per composition and shared by every audio row. It is stopped on
    // dispose and before any recording starts.
    val reproductorAudio = remember { ReproductorAudioTp(context) }

    // Clearing pinPendiente also removes the audio dialog, because that dialog is only drawn while
    // a pin is pending.
    fun cancelarAudio() {
        grabadorAudio?.cancelar()
        grabadorAudio = null
        pinPendiente = null
        errorAudio = null
    }

    // Works as a toggle. With no recorder it starts one. With a recorder running it stops it and
    // saves the file against the pending pin. Playback is stopped first so the player does not
    // overlap the recording.
    fun grabarAudio() {
        reproductorAudio.detener()
        val grabador = grabadorAudio
        if (grabador == null) {
            val nuevo = GrabadorAudioTp(context)
            // The recorder is stored in state only when start succeeds. On failure the error shows
            // in the audio dialog and nothing is recording.
            when (val resultado = nuevo.iniciar()) {
                is ResultadoExportacionTp.Error -> errorAudio = resultado.mensaje

                is ResultadoExportacionTp.Exito -> {
                    errorAudio = null
                    grabadorAudio = nuevo
                }
            }
            // Returning here makes the first press only start a recording. Saving happens on the
            // next press.
            return
        }
        // The recorder is cleared before saving, so a failed save leaves no recording marked as
        // running. The pending pin stays, so the user can record again.
        grabadorAudio = null
        // With no pending pin there is nothing to attach the audio to, so the recording is
        // discarded.
        val pin = pinPendiente ?: run {
            grabador.cancelar()
            return
        }
        // The audio is written under cacheTp(context). On success the result carries the finished
        // pin, which is handed to the model and then named in the banner.
        when (val resultado = grabador.detenerYGuardar(cacheTp(context), pin)) {
            is ResultadoExportacionTp.Error -> errorAudio = resultado.mensaje

            is ResultadoExportacionTp.Exito -> {
                modelo.agregarAudio(resultado.pin)
                pinPendiente = null
                posicionPendienteAudio = null
                mensaje = "${resultado.pin.texto} agregado."
            }
        }
    }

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
        onDispose {
            reproductorAudio.detener()
            grabadorAudio?.cancelar()
        }
    }

    // Hides a correction that belongs to another session until the effect above has reset and
    // reloaded the model. Without this check, the previous student's data could appear for one
    // frame.
    val correccion = modelo.correccion.takeIf { modelo.clave == claveSesion }
    // usePlatformDefaultWidth = false lets the dialog fill the screen instead of the platform's
    // narrow default width.
    Dialog(
        onDismissRequest = ::cerrarEditor,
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
                TextButton(onClick = ::cerrarEditor) { Text("Cerrar") }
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
                Text(tp.nombre, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(10.dp))
                Text(
                    entrega.nombreAlumno,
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
                // One chip per file selects the active exercise. The label is the 1-based position
                // plus its sub-grade: the second file with no sub-grade reads "2 (—)".
                entrega.archivos.forEachIndexed { indice, archivo ->
                    FilterChip(
                        selected = ejercicioActivo == archivo.storagePath,
                        onClick = { ejercicioActivo = archivo.storagePath },
                        label = {
                            val nota = correccion.notasSubMuestra[archivo.storagePath]
                            Text("${indice + 1} (${nota?.toDouble()?.plainFormat() ?: "—"})")
                        },
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Spacer(Modifier.weight(1f))
                Text(
                    "Nota general:",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray,
                )
                Spacer(Modifier.width(6.dp))
                // Read-only display of the overall grade taken from the correction. It cannot be
                // typed into here.
                OutlinedTextField(
                    value = correccion.nota.toDouble().plainFormat(),
                    onValueChange = { texto -> texto.toDoubleOrNull()?.let(modelo::actualizarNota) },
                    readOnly = true,
                    modifier = Modifier.width(86.dp),
                    singleLine = true,
                    textStyle = androidx.compose.ui.text.TextStyle(textAlign = TextAlign.Center),
                )
                // Shown only while the correction is marked as pending sync, and enabled only in
                // editable mode. The retry runs in the composable's scope, a success passes the
                // updated sheet to onNotaCargada, and a failure goes to the banner.
                if (correccion.sincronizacionPendiente) {
                    Spacer(Modifier.width(12.dp))
                    TextButton(
                        onClick = {
                            scope.launch {
                                runCatching {
                                    modelo.reintentarSincronizacion(tp.id, entrega)
                                }.onSuccess(onNotaCargada)
                                    .onFailure { error ->
                                        avisar(error.message ?: "No se pudo reintentar la sincronización.")
                                    }
                            }
                        },
                        enabled = editable,
                    ) {
                        Text("Reintentar sincronización")
                    }
                }
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = ::cerrarEditor) { Text("Cerrar") }
            }

            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(6.dp),
            ) {
                // Touch handling returns early when the editor is not editable or an audio pin is
                // already waiting. This stops a second tap from replacing the pin being recorded.
                VistaImagenCorreccion(
                    base = modelo.correccion?.baseEditable,
                    pins = modelo.correccion?.pins.orEmpty(),
                    herramienta = herramienta,
                    posicionObjetivo = posicionPendienteAudio,
                    onToque = { subMuestra, posicion ->
                        if (!editable || pinPendiente != null) return@VistaImagenCorreccion
                        if (herramienta == HerramientaTp.Audio) {
                            // The audio pin is built first and then given the tapped coordinates
                            // and an m4a mime type. If building fails, the failure message goes to
                            // the banner and no pin is left pending.
                            val pin = TrabajoPracticoPdfMapper.crearPinTp(
                                tipo = HerramientaTp.Audio,
                                subMuestraStoragePath = subMuestra,
                            ).mapCatching {
                                it.copy(
                                    x = posicion.x.toDouble(),
                                    y = posicion.y.toDouble(),
                                    mime = "audio/m4a",
                                )
                            }.getOrElse {
                                mensaje = it.message
                                return@VistaImagenCorreccion
                            }
                            // Storing the pending pin opens the audio dialog. The pin reaches the
                            // model only after a recording is saved, in grabarAudio.
                            posicionPendienteAudio = posicion
                            pinPendiente = pin
                        } else modelo.agregarPin(subMuestra, posicion, herramienta)
                    },
                    trazosLibres = correccion.trazosLibres,
                    onCambioTrazo = modelo::actualizarTrazoLibre,
                    onBorrarTrazosEnRadioPx = { punto, radio ->
                        modelo.borrarTrazosLibresEnRadioPx(
                            ejercicioActivo,
                            punto,
                            radio,
                        )
                    },
                    warpEjecutando = modelo.guardando || pinPendiente != null,
                    editable = editable,
                    modifier = Modifier.weight(1f),
                )

                // Fixed-width side panel with a header row and then one card per file. It scrolls
                // on its own when there are many files.
                Column(
                    modifier = Modifier
                        .width(230.dp)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .background(Color.White)
                        .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0xFFEEEEEE))
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "#",
                            color = Color.Gray,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.width(34.dp),
                        )
                        Text(
                            text = "Ejercicio",
                            color = Color.Gray,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            text = "Nota",
                            color = Color.Gray,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.width(56.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                    entrega.archivos.forEachIndexed { indice, archivo ->
                        val pathArchivo = archivo.storagePath
                        val pinsEjercicio =
                            correccion.pins.filter { it.subMuestraStoragePath == pathArchivo }
                        // A file reads as correct when it has no pins or has at least one green
                        // pin. For example, one red pin plus one audio pin makes it red, and
                        // adding a green pin turns it green again.
                        val esVerde =
                            pinsEjercicio.isEmpty() || pinsEjercicio.any { it.tipo == HerramientaTp.Verde }
                        val colorFondo = if (esVerde) Color(0xFFE6F4EA) else Color(0xFFFDECEA)
                        val colorBorde = if (esVerde) Color(0xFF8BC79B) else Color(0xFFE89B95)
                        // Result chips for this file only, shown in ascending indice order
                        // whatever order they are stored in.
                        val chipsResultado =
                            correccion.resultadosPin.filter { it.subMuestraStoragePath == pathArchivo }
                                .sortedBy { it.indice }
                        val audiosEjercicio = pinsEjercicio.filter { it.tipo == HerramientaTp.Audio }

                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(1.dp, colorBorde, RoundedCornerShape(8.dp))
                                .clip(RoundedCornerShape(8.dp))
                                .background(colorFondo)
                                .pointerInput(pathArchivo, editable) {
                                    awaitEachGesture {
                                        awaitFirstDown(pass = PointerEventPass.Initial)
                                        if (editable) ejercicioActivo = pathArchivo
                                    }
                                }
                                .padding(8.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "${indice + 1}",
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                Spacer(Modifier.width(5.dp))
                                Text(
                                    archivo.nombreVisible,
                                    fontWeight = FontWeight.Medium,
                                    modifier = Modifier.weight(1f),
                                    color = if (esVerde) VerdeTp else RojoTp,
                                )
                                Spacer(Modifier.width(4.dp))
                                // The sub-grade shows as formatted text, or blank when the file
                                // has none. The field is read-only.
                                OutlinedTextField(
                                    value = correccion.notasSubMuestra[pathArchivo]?.toDouble()
                                        ?.plainFormat().orEmpty(),
                                    onValueChange = {
                                        modelo.actualizarNotaSubmuestra(
                                            pathArchivo,
                                            it,
                                        )
                                    },
                                    enabled = editable,
                                    readOnly = true,
                                    modifier = Modifier.width(56.dp),
                                    singleLine = true,
                                    textStyle = androidx.compose.ui.text.TextStyle(
                                        fontSize = 11.sp,
                                        textAlign = TextAlign.Center,
                                    ),
                                    keyboardOptions =
                                        KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                )
                            }

                            if (audiosEjercicio.isNotEmpty()) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        "Audio: ${audiosEjercicio.size}",
                                        fontWeight = FontWeight.Medium,
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                                // Each audio row keeps its own text state keyed by the pin id, so
                                // the typed comment stays with the right pin when rows are added
                                // or removed.
                                audiosEjercicio.forEach { audio ->
                                    var texto by rememberSaveable(audio.id) { mutableStateOf(audio.texto) }
                                    var error by remember(audio.id) { mutableStateOf<String?>(null) }
                                    Column {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            // Playback goes through the shared player. A playback
                                            // failure is reported in the top banner rather than in
                                            // this row.
                                            TextButton(
                                                modifier = Modifier.weight(1f),
                                                onClick = {
                                                    reproductorAudio.reproducir(audio) { e ->
                                                        avisar(e.mensaje)
                                                    }
                                                },
                                            ) {
                                                Icon(
                                                    Icons.Default.PlayArrow,
                                                    null,
                                                    modifier = Modifier.size(18.dp)
                                                )
                                                Spacer(Modifier.width(3.dp))
                                                Text(
                                                    "▶ Audio",
                                                    style = MaterialTheme.typography.bodySmall
                                                )
                                            }
                                            // Deleting the pin also stops the player, so audio
                                            // that is being removed does not keep playing.
                                            SmallIconButton(
                                                Modifier.size(24.dp),
                                                onClick = {
                                                    modelo.eliminarPin(audio.id)
                                                    reproductorAudio.detener()
                                                },
                                                enabled = editable,
                                            ) {
                                                Icon(
                                                    Icons.Default.Delete,
                                                    "Eliminar",
                                                    modifier = Modifier.size(16.dp)
                                                )
                                            }
                                        }
                                        // Every keystroke is checked and also sent to the model,
                                        // whether or not the check passed. The check's message
                                        // only marks the field and appears under it.
                                        OutlinedTextField(
                                            value = texto,
                                            onValueChange = {
                                                texto = it
                                                error =
                                                    TrabajoPracticoPdfMapper.validarComentarioPin(it)
                                                        .exceptionOrNull()?.message
                                                modelo.actualizarPin(
                                                    audio.id,
                                                    texto = it,
                                                    posicion = null,
                                                    color = null,
                                                )
                                            },
                                            modifier = Modifier.fillMaxWidth(),
                                            isError = error != null,
                                            supportingText = error?.let { { Text(it, color = MaterialTheme.colorScheme.error) } },
                                            minLines = 2,
                                            enabled = editable,
                                        )
                                    }
                                }
                            }

                            Row(
                                modifier =
                                    Modifier.fillMaxWidth()
                                        .horizontalScroll(rememberScrollState()),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                chipsResultado.forEach { resultado ->
                                    Box(
                                        modifier = Modifier
                                            .padding(end = 4.dp)
                                            .clip(RoundedCornerShape(5.dp))
                                            .background(Color.White)
                                            .border(1.dp, Color(0xFF36618E), RoundedCornerShape(5.dp))
                                            .padding(horizontal = 6.dp, vertical = 2.dp),
                                    ) {
                                        Text(
                                            resultado.texto,
                                            fontSize = 11.sp,
                                            color = Color(0xFF2B2B2B),
                                        )
                                    }
                                }

                                Spacer(Modifier.weight(1f))

                                // Total number of pins on this file, all tools counted, audio
                                // included.
                                Text(
                                    "i${pinsEjercicio.size}",
                                    modifier = Modifier.padding(end = 6.dp),
                                    color = Color.Gray,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Removes this file's most recent pin through the model. It is
                                // disabled when the file has no pins.
                                SmallIconButton(
                                    onClick = { modelo.eliminarUltimoPin(pathArchivo) },
                                    enabled = editable && pinsEjercicio.isNotEmpty(),
                                ) { Icon(Icons.Default.Delete, "Deshacer último pin") }
                            }
                        }
                    }
                }
            }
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
                    modelo.descartarCambios()
                    onCerrar()
                }) { Text("Salir sin guardar") }
            },
        )
    }

    // The recording dialog exists only while a pin is pending. Dismissing or cancelling it stops
    // any recording and drops the pin.
    pinPendiente?.let {
        AlertDialog(
            onDismissRequest = ::cancelarAudio,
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
                        if (grabadorAudio != null || ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.RECORD_AUDIO
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            // A running recorder skips the permission check, so this press stops
                            // and saves. Otherwise recording starts only once the microphone
                            // permission is granted, directly or through the launcher.
                            grabarAudio()
                        } else {
                            launcherAudio.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                ) {
                    Text(if (grabadorAudio != null) "Detener y agregar" else "Grabar")
                }
            },
            dismissButton = { TextButton(onClick = ::cancelarAudio) { Text("Cancelar") } },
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
private val VerdeTp = Color(0xFF15803D)
private val RojoTp = Color(0xFFC42020)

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
private fun FlowRowScope.BarraCorreccionTp(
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
private fun BoxWithConstraintsScope.FotoCorreccionTp(
    pagina: PaginaTp,
    capaVisible: String,
    herramienta: HerramientaTp?,
    onAddStroke: (Int) -> Unit,
    onAddPoint: (Int, Int) -> Unit,
    strokeWidthPct: String,
    onStrokeFinished: (Int) -> Unit,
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
            capaVisible,
            herramienta,
            onAddStroke,
            onAddPoint,
            strokeWidthPct,
            onStrokeFinished,
            Modifier.width(minOf(maxWidth, maxHeight * aspecto)).aspectRatio(aspecto),
        )
    }
}
