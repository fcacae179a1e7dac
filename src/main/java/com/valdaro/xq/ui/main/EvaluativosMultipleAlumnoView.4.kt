package com.valdaro.xq.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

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
        // A missing total shows as 0.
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
    // Keying on the id resets the loaded data, error and counter when another evaluativo is shown.
    val resolucion = remember(multiple.id) { mutableStateOf<ResolucionMultiple?>(null) }
    val error = remember(multiple.id) { mutableStateOf<String?>(null) }
    val total = remember(multiple.id) { mutableStateOf(0) }
    BackHandler(onBack = onVolver)

    // Reloads the resolution whenever the counter in `total` changes.
    LaunchedEffect(api, multiple.id, total.value) {
        // The old resolution stays on screen during a reload. Only the error is cleared.
        error.value = null
        try {
            resolucion.value = api.resolucion(multiple.id)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a key change or leaving the screen stops the load
            // instead of showing it as an error.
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
            ResolucionHeader(
                onVolver = onVolver,
                multiple = multiple,
                totalState = total,
                errorState = error,
                resolucionState = resolucion
            )
        }
        // Keys are the question ids, so they must be unique within one resolution. Until one
        // loads, only the header shows.
        itemsIndexed(resolucion.value?.preguntas ?: emptyList(), key = { _, pregunta -> pregunta.id }) { _, pregunta ->
            PreguntaMultipleAlumno(api, multiple, pregunta)
        }
    }
}
