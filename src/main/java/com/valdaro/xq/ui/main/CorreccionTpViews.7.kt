/*
 * Shows a submitted photo stretched to fill its box, draws the saved strokes over it and, while a
 * pencil is active, the stroke being drawn, then lays audio pin buttons on top. The chosen tool
 * decides the input. A pencil turns each drag into a stroke, collecting normalized samples in the
 * shared list enCurso and handing the finished stroke out when the finger lifts. The audio tool
 * turns a tap into a pin at normalized coordinates. Any other tool adds no drawing input. Points
 * are kept as 0..1 fractions of the box, so they still line up after a resize.
 */
package com.valdaro.xq.ui.main

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// --- Lienzo de la foto: Canvas para escribir + pines de audio -------------

/** Foto entregada con lienzo de corrección. Con un lápiz elegido el
 * profesor dibuja; con la herramienta de audio toca para crear un pin en esa
 * posición; y los pines existentes se tocan para escucharlos. */
@Composable
private fun LienzoCorreccionTp(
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
