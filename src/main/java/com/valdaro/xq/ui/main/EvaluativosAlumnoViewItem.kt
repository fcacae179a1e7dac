/*
 * Draws one row of a lazy list of evaluations as a full-width card holding EvaluativoCardContent.
 * The row is highlighted with the primary container color when its id equals destacadoId. Every
 * row gets the same shared state holders, so all cards read and write one confirmarInicio, attempt
 * number and current-exam state.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class EvaluativosAlumnoViewItem(
    private val items: List<EvaluativoMultiple>,
    private val destacadoId: String?,
    private val confirmarInicio: MutableState<EvaluativoMultiple?>,
    private val numeroIntentoInicial: MutableIntState,
    private val examenActualId: MutableState<String?>,
    private val evaluativoEnResolucion: MutableState<EvaluativoMultiple?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index comes from the lazy list and must be within items; any other index throws.
        val evaluativo = items[i]
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors =
                if (evaluativo.id == destacadoId) {
                    CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                } else {
                    CardDefaults.cardColors()
                }
        ) {
            EvaluativoCardContent(
                evaluativo = evaluativo,
                confirmarInicio = confirmarInicio,
                numeroIntentoInicial = numeroIntentoInicial,
                examenActualId = examenActualId,
                evaluativoEnResolucion = evaluativoEnResolucion
            )
        }
    }
}
