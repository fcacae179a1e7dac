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
private fun cerrarEditor(modelo: CorreccionTpEditorModel, alCerrar: () -> Unit, salidaPendiente: MutableState<Boolean>) {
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
private fun agregarAudio(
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
private fun grabarAudio(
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
private fun cancelarAudio(
    grabador: MutableState<GrabadorAudioTp?>,
    errorAudio: MutableState<String?>,
    pinNuevo: MutableState<PinTp?>
) {
    leerGrabador(grabador)?.cerrar()
    setGrabador(grabador, null)
    setMensaje(errorAudio, null)
    setPin(pinNuevo, null)
}

private fun reproducir(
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
private fun pantallaCorreccionTp(
    correccion: CorreccionTp,
    audios: Map<*, *>,
    habilitado: Boolean,
    modelo: CorreccionTpEditorModel,
    alCerrar: () -> Unit,
    trabajo: TrabajoPracticoRecord,
    entrega: EntregaTpRecord,
    pinActivo: MutableState<*>,
    mensaje: MutableState<*>,
    error: MutableState<*>,
    pinSeleccionado: MutableState<*>,
    grabador: MutableState<*>,
    reproductor: ReproductorAudioTp,
    scope: CoroutineScope,
    textoPin: MutableState<*>,
    textoNota: MutableState<*>,
    guardando: MutableState<*>,
    alNotaCargada: (PlanillaCorreccionTp) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface
    ) {
        contenidoCorreccionTp(
            correccion,
            audios,
            habilitado,
            modelo,
            alCerrar,
            trabajo,
            entrega,
            pinActivo,
            mensaje,
            error,
            pinSeleccionado,
            grabador,
            reproductor,
            scope,
            textoPin,
            textoNota,
            guardando,
            alNotaCargada
        )
    }
}
