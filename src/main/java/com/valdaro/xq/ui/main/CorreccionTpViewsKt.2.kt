/*
 * Builds the pieces of the photo correction screen. One piece is a row of pen-tool chips with an
 * undo button; the other is the photo area, which shows a retry notice, a spinner or the
 * correction canvas depending on load state. The photo area reads bitmap, error and retry-count
 * state owned by the caller, and bumping the retry count is its only write to that state. Tool
 * selection and stroke callbacks pass straight through to LienzoCorreccionTp.
 */
package com.valdaro.xq.ui.main

import android.graphics.Bitmap
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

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
