/*
 * Shows a student grades table with optional editing, gated by puedeEditar. Two saved state values
 * decide which dialog is open: a flag for the grading configuration dialog and a (espacioId, id)
 * key for the final-grade dialog. Table clicks set that state, and recomposition then shows the
 * matching dialog, which hands the edit to the suspend save callbacks.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.ColumnVisibilityConfig
import com.valdaro.xq.data.ConfiguracionNotas
import com.valdaro.xq.ui.theme.Nandu700

@Composable
fun CalificacionesSectionView(
    alumnos: List<AlumnoRecord>,
    numeros: Map<String, Int>,
    config: ColumnVisibilityConfig,
    configuracionNotas: ConfiguracionNotas,
    evaluativos: List<EvaluativoResumen>,
    puedeEditar: Boolean,
    onAbrirEvaluativo: (EvaluativoResumen) -> Unit,
    onGuardarConfiguracion: suspend (ConfiguracionNotas, ConfiguracionNotas) -> Boolean,
    onGuardarNotaFinal: suspend (AlumnoRecord, String) -> Boolean,
) {
    // rememberSaveable keeps whether the configuration dialog is open across recomposition and
    // saved-state restore.
    var mostrarConfig by rememberSaveable { mutableStateOf(false) }
    // Alumno cuya nota final se está editando, identificado como (espacioId, id).
    var alumnoNotaFinal by rememberSaveable { mutableStateOf<Pair<String, String>?>(null) }

    // The flag alone is not enough: if puedeEditar turns false, the dialog disappears even while
    // mostrarConfig stays true.
    if (puedeEditar && mostrarConfig) {
        AjustesCalificacionesViewsKt.ConfiguracionNotasDialog(
            configuracionNotas,
            evaluativos,
            { mostrarConfig = false },
            onGuardarConfiguracion,
        )
    }

    if (puedeEditar) {
        // The student is looked up again on each composition, so the dialog uses current data. If
        // no student in alumnos matches the key, no dialog is shown, and alumnoNotaFinal is not
        // cleared.
        alumnos.firstOrNull { (it.espacioId to it.id) == alumnoNotaFinal }?.let { alumno ->
            AjustesCalificacionesViewsKt.NotaFinalDialog(
                alumno,
                configuracionNotas,
                { alumnoNotaFinal = null },
                { nota: String -> onGuardarNotaFinal(alumno, nota) },
            )
        }
    }

    Column(Modifier.fillMaxSize()) {
        if (puedeEditar) {
            OutlinedButton(onClick = { mostrarConfig = true }) {
                Text("Configurar calificaciones")
            }
            // The hint appears only when there are students, and it changes once at least one
            // evaluativo exists.
            if (alumnos.isNotEmpty()) {
                Text(
                    if (evaluativos.isEmpty()) "Usá «Cargar notas» para registrar un evaluativo."
                    else "Tocá el título de un evaluativo o la nota final de un alumno para editar.",
                    modifier = Modifier.padding(bottom = 6.dp),
                    fontSize = 12.sp,
                    color = Nandu700,
                )
            }
        }
        // Read-only viewers get null handlers rather than no-op lambdas.
        val onEvaluativoClick: ((EvaluativoResumen) -> Unit)? = if (puedeEditar) onAbrirEvaluativo else null
        // Clicking a final grade only stores the student key; the dialog block above then picks it
        // up on the next composition.
        val onNotaFinalClick: ((AlumnoRecord) -> Unit)? = if (puedeEditar) {
            { alumno -> alumnoNotaFinal = alumno.espacioId to alumno.id }
        } else {
            null
        }
        TablaCalificaciones(
            alumnos,
            numeros,
            config,
            configuracionNotas,
            evaluativos,
            onEvaluativoClick,
            onNotaFinalClick,
        )
    }
}
