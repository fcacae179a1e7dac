package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.EvaluativoCardContent(
    evaluativo: EvaluativoMultiple,
    scope: CoroutineScope,
    api: EvaluativosMultipleApi,
    abierto: MutableState<EvaluativoMultiple?>,
    ocupado: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    resultados: MutableState<ResultadosEvaluativoMultiple?>,
) {
        Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.padding(14.dp),
        ) {
        Text(evaluativo.titulo, style = MaterialTheme.typography.titleMedium)
        Text(
        buildString {
        // Any estado other than borrador, cerrado or programado, unknown values included, is
        // labelled Publicado.
        append(
            when (evaluativo.estado) {
                "borrador" -> "Borrador"
                "cerrado" -> "Cerrado"
                "programado" -> "Programado"
                else -> "Publicado"
            },
        )
        append(" · ")
        // Yields a line such as "Borrador · 30 min · 12 preguntas".
        append(evaluativo.duracionMinutos)
        append(" min · ")
        append(evaluativo.cantidadPreguntas)
        append(" preguntas")
        },
        )
        // The enable time appears only for programado cards that carry a habilitarEn; otherwise
        // nothing is shown.
        if (evaluativo.estado == "programado") {
        val habilitar = evaluativo.habilitarEn
        if (habilitar != null) {
        Text(
        "Se habilita el ${formatFechaHora(habilitar, ZONA_EVALUATIVOS_MULTIPLE)} (hora argentina)",
        )
        }
        }
        FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
                OutlinedButton(onClick = { abierto.value = evaluativo }) { Text("Abrir") }
                // Disabled while ocupado is true, so repeated taps cannot start overlapping
                // resultados requests.
                OutlinedButton(
                    enabled = !ocupado.value,
                    onClick = {
                        scope.launch {
                            ocupado.value = true
                            // On failure the previous resultados stay as they were and the error
                            // text goes to mensaje.
                            try {
                                resultados.value = api.resultados(evaluativo)
                            } catch (e: Exception) {
                                mensaje.value = e.message
                            } finally {
                                ocupado.value = false
                            }
                        }
                    },
                ) { Text("Resultados") }
        }
    }
}
