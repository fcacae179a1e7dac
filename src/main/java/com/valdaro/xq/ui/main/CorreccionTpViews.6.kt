/*
 * Displays one page of a photo set for correction. It loads the page's bitmap in the background,
 * offers previous and next buttons, and draws the page's strokes and pins over the photo. When a
 * tool is selected, a gesture layer turns touches into strokes or pin positions and reports them
 * through callbacks. With no tool selected, the page is read-only and offers playback buttons for
 * its pins. The page data and all edits belong to the caller, who receives every change through a
 * callback and passes back an updated pagina.
 */
package com.valdaro.xq.ui.main

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valdaro.xq.ui.theme.Nandu50
import java.util.concurrent.CancellationException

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
                // Enabled only while the page has at least one stroke to remove.
                OutlinedButton(onClick = onDeshacer, enabled = pagina.trazos.isNotEmpty()) {
                    Text("Deshacer", style = MaterialTheme.typography.labelSmall)
                }
                BarraHerramientasTp(
                    herramienta = herramienta,
                    onCambiar = onCambiarHerramienta,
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
        // The box gives its children its own measured constraints. Those constraints, not the
        // bitmap's pixel size, become the sizes passed to the gesture and playback layers.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .then(altura)
                .background(Nandu50),
            contentAlignment = Alignment.Center,
        ) {
            val bitmap = imagen.value
            val density = LocalDensity.current
            // Converted from dp to pixels so they match the pixel units of touch and drawing
            // coordinates.
            val maxWidthPx = with(density) { maxWidth.toPx() }
            val maxHeightPx = with(density) { maxHeight.toPx() }

            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = nombreFoto,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
                // Drawn after the Image so strokes and pins appear on top of the photo. pinActivo
                // is passed to the drawing as well.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    dibujarTrazos(pagina, pinActivo)
                }
                if (herramienta != null) {
                    // Composed last so it sits above the canvas and receives the touches.
                    ReceptorDeGestosDibujo(
                        pagina = pagina,
                        anchoVisibleConst = maxWidthPx,
                        altoVisibleConst = maxHeightPx,
                        herramienta = herramienta,
                        onTrazo = onTrazo,
                        onAgregarPin = onAgregarPin,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    BotonesReproducirTp(pagina, maxWidthPx, maxHeightPx, onReproducir)
                }
            }
            // Checked separately from the bitmap, so the message and retry button show inside the
            // same box.
            if (errorImagen.value) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "No se pudo cargar esta página.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                    )
                    // Retrying only raises the counter. The effect then clears the error and loads
                    // again.
                    TextButton(onClick = { indiceCambio.value = indiceCambio.value + 1 }) {
                        Text("Reintentar", style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}
