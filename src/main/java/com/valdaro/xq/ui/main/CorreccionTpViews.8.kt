/*
 * Helpers for a correction canvas that places audio pins and draws pen strokes, all kept in
 * normalised 0..1 coordinates so they follow any canvas size. Pointer changes become samples with
 * position and pressure, and drawing scales samples back to the current pixel size. Small setter
 * and getter functions write or read Compose state holders for callers.
 */
package com.valdaro.xq.ui.main

import android.graphics.Bitmap
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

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
private fun PointerInputChange.muestraTp(size: IntSize): MuestraTp = MuestraTp(
    (position.x / size.width).coerceIn(0f, 1f),
    (position.y / size.height).coerceIn(0f, 1f),
    if (type == PointerType.Stylus) pressure.coerceIn(0f, 1f) else 0.5f
)

private fun DrawScope.dibujarTrazoTp(color: LapizTp, puntos: List<MuestraTp>) {
    val color2 = if (color == LapizTp.Verde) VerdeTp else RojoTp
    // The base width is 0.5% of the shorter side, but never below 1.5 px; a 400 px side gives 2
    // px.
    val coerceAtLeast = (size.minDimension * 0.005f).coerceAtLeast(1.5f)
    puntos.firstOrNull()?.let { first ->
        if (puntos.size == 1) {
            // A single sample becomes a dot whose radius is half the width; pressure 0.5 with base
            // 2 gives 1.05.
            drawCircle(color2, coerceAtLeast * (0.55f + first.presion) / 2f, dibujarTrazoTpPosicion(this, first))
        } else {
            // Each segment joins two neighbouring samples, with its width taken from their mean
            // pressure, so the width varies along the stroke.
            puntos.indices.drop(1).forEach { i ->
                val tp = puntos[i - 1]
                val tp2 = puntos[i]
                drawLine(
                    color = color2,
                    strokeWidth = coerceAtLeast * (0.55f + ((tp.presion + tp2.presion) / 2f)),
                    cap = StrokeCap.Round,
                    start = dibujarTrazoTpPosicion(this, tp),
                    end = dibujarTrazoTpPosicion(this, tp2)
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
