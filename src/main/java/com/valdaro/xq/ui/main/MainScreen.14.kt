/*
 * Holds the main Compose screen plus small helpers that read `State` values and assign
 * `MutableState` values, so callers touch each state holder through one named function.
 * `MainScreen` puts its list into a padded, spaced column inside a `Scaffold`, with one `Greeting`
 * per entry. The attendance helpers work on one shared marks holder. `advanceOrFinish` walks an
 * index through the student list and sets a finished flag at the end. `submitMark` passes the
 * current marks along with each submitted student and status.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.valdaro.xq.seguridad.CuentaConHuella
import com.valdaro.xq.seguridad.EstadoBloqueo
import com.valdaro.xq.seguridad.PedidoFirma
import com.valdaro.xq.ui.theme.XQGestionAcademicaTheme

/**
 * Reading `.value` during composition subscribes the caller, so it recomposes when the holder
 * changes.
 */
private fun readDashboardState(state: State<XqDashboardState?>): XqDashboardState? = state.value

private fun readLockState(state: State<EstadoBloqueo>) = state.value

private fun readHuellaAccount(state: State<CuentaConHuella?>) = state.value

private fun readPedidoFirma(state: State<PedidoFirma?>) = state.value

private fun readEstadoInformacion(state: State<EstadoInformacion>) = state.value

/**
 * Assigning `.value` triggers recomposition in readers of this holder, and passing null clears the
 * pending confirmation.
 */
private fun setPendingConfirmation(state: MutableState<PendingConfirmation?>, confirmation: PendingConfirmation?) {
    state.value = confirmation
}

private fun setAltaFlotante(state: MutableState<AltaFlotante?>, flotante: AltaFlotante?) {
    state.value = flotante
}

private fun setTextValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readEstadoCalendario(state: State<EstadoCalendario>) = state.value

private fun setFormularioCalendario(state: MutableState<FormularioCalendario>, calendario: FormularioCalendario) {
    state.value = calendario
}

/**
 * The primary and secondary setters have identical bodies, so which edit slot changes depends only
 * on the holder the caller passes.
 */
private fun setEvaluativoEditPrimary(state: MutableState<EdicionEvaluativo?>, evaluativo: EdicionEvaluativo?) {
    state.value = evaluativo
}

private fun setEvaluativoEditSecondary(state: MutableState<EdicionEvaluativo?>, evaluativo: EdicionEvaluativo?) {
    state.value = evaluativo
}

private fun readMisPagos(state: State<MisPagosEstado>) = state.value

/**
 * A null pair clears the stored value.
 */
private fun setCalificacionPair(state: MutableState<Pair<String, String>?>, pair: Pair<String, String>?) {
    state.value = pair
}

private fun setAsistenciaFirst(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAsistenciaSecond(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCurrentMarks(state: MutableState<Map<String, String>>, map: Map<String, String>) {
    state.value = map
}

/**
 * Sends true only when the marks map from `currentMarks` has at least one entry, e.g. `{"Ana" to
 * "P"}` gives true and an empty map gives false.
 */
private fun reportHasSelection(onChange: (Boolean) -> Unit, marks: MutableState<Map<String, String>>) {
    onChange(currentMarks(marks).isNotEmpty())
}

/**
 * With three students `lastIndex` is 2, so index 0 or 1 advances to the next index and index 2
 * sets the finished flag instead. With an empty list `lastIndex` is -1, so any index of 0 or more
 * goes straight to finished.
 */
private fun advanceOrFinish(
    index: Int,
    students: List<String>,
    idx: MutableState<Int>,
    isFinished: MutableState<Boolean>
) {
    if (index < students.lastIndex) setAttendanceIndex(idx, index + 1) else setAttendanceFinished(isFinished, true)
}

/**
 * Forwards its arguments unchanged to `submitMark`.
 */
private fun submitMarkFromRow(
    onSubmit: (String, String, Map<String, String>) -> Unit,
    selectedStudent: String,
    status: String,
    marks: MutableState<Map<String, String>>
) {
    submitMark(onSubmit, selectedStudent, status, marks)
}

/**
 * The marks map is read when the call happens, so marks set just before the call are included.
 */
private fun submitMark(
    onSubmit: (String, String, Map<String, String>) -> Unit,
    student: String,
    status: String,
    marks: MutableState<Map<String, String>>
) {
    onSubmit(student, status, currentMarks(marks))
}

/**
 * Greetings appear in list order with 8.dp between children. `innerPadding` keeps the column clear
 * of the scaffold's bars, and an empty list leaves only the button.
 */
@Composable
fun MainScreen(data: List<String>, modifier: Modifier = Modifier) {
    Scaffold(modifier = modifier) { innerPadding ->
        Column(
            modifier = Modifier.padding(innerPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            data.forEach { nam ->
                Greeting(
                    name = nam
                )
            }
            Button(
                onClick = {},
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 24.dp)

                ) {

            }

        }

    }
}
/**
 * Padding of 16.dp is chained after any modifier the caller passes in.
 */
@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier.padding(horizontal = 16.dp, vertical = 16.dp),
        style = MaterialTheme.typography.bodyLarge
    )
}

/**
 * Renders the app theme in the preview pane.
 */
@Preview(showBackground = true)
@Composable
fun MainScreenPreview() {
    XQGestionAcademicaTheme {
    }
}

// Save side of the attendance marks saver: the marks map is stored as-is.
private fun SaverScope.marcasAsistenciaSaverMap(
    marks: Map<String, String>,
): Map<String, Any?> = marks
