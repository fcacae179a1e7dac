/*
 * Renders the body of an evaluation card in two forms. The student form shows the title, subject
 * and size, then picks at most one action from the attempt state. It reports choices only by
 * writing into the MutableState holders it receives, so the caller reacts to those values. The
 * staff form shows a status line and, for scheduled evaluations, the opening time. It passes Abrir
 * and Resultados clicks to the given callbacks.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.EvaluativoCardContent(
    evaluativo: EvaluativoMultiple,
    confirmarInicio: MutableState<EvaluativoMultiple?>,
    numeroIntentoInicial: MutableIntState,
    examenActualId: MutableState<String?>,
    evaluativoEnResolucion: MutableState<EvaluativoMultiple?>,
) {
    run {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = evaluativo.titulo, style = MaterialTheme.typography.titleMedium)
            if (evaluativo.asignatura.isNotBlank()) Text(text = evaluativo.asignatura)
            Text(text = "${evaluativo.duracionMinutos} min · ${evaluativo.cantidadPreguntas} preguntas")
            val intento = evaluativo.intento
            // With no attempt yet, starting is offered only when estado is "publicado"; any other
            // estado without an attempt shows no button.
            if (intento == null && evaluativo.estado == "publicado") {
                Button(onClick = { confirmarInicio.value = evaluativo }) { Text("Iniciar evaluativo") }
            } else if (intento != null && intento.enCurso) {
                // Resuming writes the current attempt's number and the evaluation id, instead of
                // going through confirmarInicio.
                Button(onClick = {
                    numeroIntentoInicial.intValue = intento.numeroIntento
                    examenActualId.value = evaluativo.id
                }) { Text("Continuar intento") }
            } else if (intento != null) {
                // The second argument is true once grades are published, and the callback stores
                // this evaluation in evaluativoEnResolucion.
                ResultadoEvaluativoAlumno(intento, evaluativo.notasPublicadasEn != null) { evaluativoEnResolucion.value = evaluativo }
                // A retry is offered only while grades are unpublished, and it uses the same
                // confirmarInicio path as the first start.
                if (intento.reintentoHabilitado && evaluativo.notasPublicadasEn == null) Button(onClick = { confirmarInicio.value = evaluativo }) { Text("Iniciar nuevo intento") }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.EvaluativoCardContent(
    evaluativo: EvaluativoMultiple,
    onAbrir: () -> Unit,
    onResultados: () -> Unit,
) {
        Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.padding(14.dp),
        ) {
        Text(evaluativo.titulo, style = MaterialTheme.typography.titleMedium)
        Text(
        buildString {
        // Any estado other than the three named ones, including "publicado", is labelled
        // Publicado.
        append(
            when (evaluativo.estado) {
                "borrador" -> "Borrador"
                "cerrado" -> "Cerrado"
                "programado" -> "Programado"
                else -> "Publicado"
            },
        )
        // For example, "cerrado", 45 and 10 give "Cerrado · 45 min · 10 preguntas".
        append(" · ")
        append(evaluativo.duracionMinutos)
        append(" min · ")
        append(evaluativo.cantidadPreguntas)
        append(" preguntas")
        },
        )
        if (evaluativo.estado == "programado") {
        // A scheduled evaluation with no habilitarEn shows no opening time.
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
                OutlinedButton(onClick = onAbrir) { Text("Abrir") }
                // The caller loads the results; on failure its own message shows the error.
                OutlinedButton(onClick = onResultados) { Text("Resultados") }
        }
    }
}
