package com.valdaro.xq.ui.main

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

private fun onEnunciadoChange(
    onEditorPreguntaChange: (PreguntaMultiple) -> Unit,
    pregunta: PreguntaMultiple,
    value: String,
) {
    // Statements are capped at 500 UTF-16 characters, and longer input is cut without notice.
    onEditorPreguntaChange(
        pregunta.copy(enunciado = value.take(500))
    )
}

private fun onCorrectaChange(
    onEditorPreguntaChange: (PreguntaMultiple) -> Unit,
    pregunta: PreguntaMultiple,
    index: Int,
) {
    onEditorPreguntaChange(
        pregunta.copy(correcta = index)
    )
}

private fun onOpcionChange(
    onEditorPreguntaChange: (PreguntaMultiple) -> Unit,
    pregunta: PreguntaMultiple,
    index: Int,
    value: String,
) {
    onEditorPreguntaChange(
        pregunta.copy(
            opciones = pregunta.opciones.mapIndexed { i, option ->
                if (i == index) value.take(250) else option
            }
        )
    )
}

private fun onOpcionRemove(
    pregunta: PreguntaMultiple,
    onEditorPreguntaChange: (PreguntaMultiple) -> Unit,
    index: Int,
) {
    // Keeps correcta pointing at the same option after a removal. With four options and correcta
    // 3, removing index 1 gives 2, removing index 3 gives null, and a null correcta stays null.
    val newCorrecta = pregunta.correcta?.let { correcta ->
        when {
            correcta == index -> null
            correcta > index -> correcta - 1
            else -> correcta
        }
    }
    onEditorPreguntaChange(
        pregunta.copy(
            opciones = pregunta.opciones.filterIndexed { i, _ -> i != index },
            correcta = newCorrecta
        )
    )
}

private fun onOpcionAdd(
    onEditorPreguntaChange: (PreguntaMultiple) -> Unit,
    pregunta: PreguntaMultiple,
) {
    onEditorPreguntaChange(
        pregunta.copy(opciones = pregunta.opciones + "")
    )
}

private fun onObligatoriaChange(
    onEditorPreguntaChange: (PreguntaMultiple) -> Unit,
    pregunta: PreguntaMultiple,
    checked: Boolean,
) {
    onEditorPreguntaChange(pregunta.copy(obligatoria = checked))
}

/**
 * Carga en segundo plano la imagen asociada a una pregunta de opción múltiple y la muestra.
 *
 * Cuando se pasa [local] se decodifica esa imagen en vez de bajarla del servidor.
 */
@Composable
fun ImagenPreguntaMultiple(
    api: EvaluativosMultipleApi,
    id: String,
    preguntaId: String,
    revision: Int = 0,
    local: String? = null,
    clave: String? = null,
) {
    // Keyed so that a new question, revision or local source drops the old bitmap and shows the
    // loading text in place of a stale image. clave is not a key here.
    val bitmap = remember(id, preguntaId, revision, local) { mutableStateOf<Bitmap?>(null) }
    val error = remember { mutableStateOf(false) }
    val reintentos = remember { mutableStateOf(0) }

    // Because reintentos is a key, each tap on the retry button restarts this effect with the same
    // inputs.
    LaunchedEffect(api, id, preguntaId, revision, local, clave, reintentos.value) {
        // Cleared first so the retry button goes away while a retry runs.
        error.value = false
        try {
            bitmap.value = if (local == null) api.imagen(id, preguntaId, clave)
            else decodificarImagenMultiple(local)
            // Si no se obtuvo una imagen válida, se trata como error para que aparezca
            // el botón de reintentar.
            error.value = bitmap.value == null
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the effect, on a key change or when the composable
            // leaves, is not shown as a load error.
            throw e
        } catch (_: Exception) {
            error.value = true
        }
    }

    when {
        bitmap.value != null -> Image(
            bitmap = bitmap.value!!.asImageBitmap(),
            contentDescription = "Imagen de la pregunta",
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp)
        )
        // Error al cargar: se muestra un botón de reintentar.
        error.value -> {
            TextButton(onClick = { reintentos.value = reintentos.value + 1 },
            ) {
                Text("Reintentar")
            }
        }
        else -> Text("Cargando imagen…", style = MaterialTheme.typography.bodySmall)
    }
}

private fun setEvaluativos(destino: MutableState<List<EvaluativoMultiple>>, valor: List<EvaluativoMultiple>) { destino.value = valor }
private fun setEvaluativoSeleccionado(destino: MutableState<EvaluativoMultiple?>, valor: EvaluativoMultiple?) { destino.value = valor }
private fun setResultados(destino: MutableState<ResultadosEvaluativoMultiple?>, valor: ResultadosEvaluativoMultiple?) { destino.value = valor }
private fun setFiltro(destino: MutableState<String>, valor: String) { destino.value = valor }
private fun setEditorEvaluativo(destino: MutableState<EvaluativoMultiple?>, valor: EvaluativoMultiple?) { destino.value = valor }
private fun setEditorTitulo(destino: MutableState<String>, valor: String) { destino.value = valor }
private fun setEditorRespuestas(destino: MutableState<Map<String, String>>, valor: Map<String, String>) { destino.value = valor }
private fun setEditorCalificaciones(destino: MutableState<Map<String, String>>, valor: Map<String, String>) { destino.value = valor }
private fun setEditorDescripcion(destino: MutableState<String>, valor: String) { destino.value = valor }
private fun setEditorInstrucciones(destino: MutableState<String>, valor: String) { destino.value = valor }
private fun setConfirmacion(destino: MutableState<ConfirmacionMultiple?>, valor: ConfirmacionMultiple?) { destino.value = valor }
private fun setEditorTiempo(destino: MutableState<Long?>, valor: Long?) { destino.value = valor }
