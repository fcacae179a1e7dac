/*
 * Renders one result card showing name, attempt number and label, and score, plus a retry toggle.
 * The toggle's work is handed to ejecutar along with the shared ocupado and mensaje states. It
 * flips the retry flag through the api, then reloads every result into resultados so the card
 * recomposes.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.ResultadoCard(
    resultado: ResultadoMultiple,
    intento: IntentoMultiple,
    evaluativo: EvaluativoMultiple,
    scope: CoroutineScope,
    api: EvaluativosMultipleApi,
    resultados: MutableState<ResultadosEvaluativoMultiple?>,
    ocupado: MutableState<Boolean>,
    mensaje: MutableState<String?>
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(resultado.nombre, style = MaterialTheme.typography.titleMedium)
        Text("Intento ${intento.numeroIntento} · ${intento.etiqueta}")
        PuntajeEvaluativoMultiple(intento)
        // The retry control shows only while grades are unpublished (notasPublicadasEn is null)
        // and the attempt is not in progress.
        if (evaluativo.notasPublicadasEn == null && !intento.enCurso) {
            if (intento.reintentoHabilitado) Text("Reintento autorizado")
            TextButton(
                enabled = !ocupado.value,
                onClick = {
                    ejecutar(scope, ocupado, mensaje) {
                        api.cambiarReintento(evaluativo.id, resultado, !intento.reintentoHabilitado)
                        // Reloading refreshes intento.reintentoHabilitado; without it the button
                        // label and the "Reintento autorizado" text would stay stale.
                        resultados.value = api.resultados(evaluativo)
                    }
                },
            ) { Text(if (intento.reintentoHabilitado) "Cancelar reintento" else "Autorizar reintento") }
        }
    }
}
