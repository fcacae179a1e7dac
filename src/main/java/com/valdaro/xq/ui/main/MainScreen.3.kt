/*
 * Wraps the screen's Compose MutableState holders in small named read and write extensions. It
 * also builds the date picker's confirm, dismiss and content pieces, and the actions run for a
 * pending confirmation, a calendar save, a division rename and a grade save. Each action writes to
 * a shared state holder, usually clearing it to null so its dialog leaves composition, and calls
 * MainScreenViewModel. Grade saving goes through SaveEvaluativoWithNotes, which may store the save
 * in the pending confirmation instead of running it.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valdaro.xq.ui.theme.Nandu600

/**
 * These readers and writers only get or set value, and any composable reading the same holder
 * recomposes after a write.
 */
private fun MutableState<Boolean>.readSheetVisible(): Boolean =
    value

private fun MutableState<Boolean>.writeSheetVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<PendingConfirmation?>.readPendingConfirmation(): PendingConfirmation? =
    value

private fun MutableState<Boolean>.readDatePickerVisible(): Boolean =
    value

private fun MutableState<Boolean>.writeDatePickerVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<Long>.readSelectedDateMillis(): Long =
    value

private fun MutableState<Long>.writeSelectedDateMillis(value: Long) {
    this.value = value
}

private fun MutableState<Boolean>.readCalendarDialogVisible(): Boolean =
    value

private fun MutableState<Boolean>.writeCalendarDialogVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<AltaFlotante?>.readAltaFlotante(): AltaFlotante? =
    value

private fun MutableState<String?>.readRenameText(): String? =
    value

private fun MutableState<Boolean>.readRenameDialogVisible(): Boolean =
    value

private fun MutableState<Boolean>.writeRenameDialogVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readDeleteDialogVisible(): Boolean =
    value

private fun MutableState<Boolean>.writeDeleteDialogVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readEvaluativoDialogVisible(): Boolean =
    value

private fun MutableState<Boolean>.writeEvaluativoDialogVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<FormularioCalendario?>.readCalendarFormulario(): FormularioCalendario? =
    value

private fun MutableState<Boolean>.readNotesDialogVisible(): Boolean =
    value

private fun MutableState<Boolean>.writeNotesDialogVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<EdicionEvaluativo?>.readEvaluativoDraft(): EdicionEvaluativo? =
    value

private fun MutableState<EdicionEvaluativo?>.readEvaluativoSaved(): EdicionEvaluativo? =
    value

private fun MutableState<Boolean>.readConfirmVisible(): Boolean =
    value

private fun MutableState<Boolean>.writeConfirmVisible(value: Boolean) {
    this.value = value
}

@Composable
private fun DatePickerConfirmButton(
    datePickerState: androidx.compose.material3.DatePickerState,
    selectedDateMillis: MutableState<Long>,
    calendarDialogVisible: MutableState<Boolean>,
) {
    // Keying remember on the three holders keeps one lambda across recompositions, so Button gets
    // a stable onClick, and a new holder rebuilds it.
    val confirmar = remember(datePickerState, selectedDateMillis, calendarDialogVisible) {
        {
            // The picker's selectedDateMillis is null when no day is picked, so also skips the
            // write and the previous date stays while the dialog still closes.
            datePickerState.selectedDateMillis?.also(selectedDateMillis::writeSelectedDateMillis)
            calendarDialogVisible.writeCalendarDialogVisible(false)
        }
    }

    Button(
        onClick = confirmar,
        colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
    ) {
        DatePickerConfirmLabel()
    }
}

@Composable
private fun DismissDatePickerButton(calendarDialogVisible: MutableState<Boolean>) {
    // Dismissing only hides the dialog and never touches the selected millis, so a cancelled pick
    // changes nothing.
    val cancelar = remember(calendarDialogVisible) {
        {
            calendarDialogVisible.writeCalendarDialogVisible(false)
        }
    }

    TextButton(onClick = cancelar) {
        DismissDatePickerLabel()
    }
}

@Composable
private fun ColumnScope.DatePickerContent(
    datePickerState: androidx.compose.material3.DatePickerState,
) {
    DatePicker(
        state = datePickerState,
    )
}

private fun ConfirmPendingAction(
    confirmation: PendingConfirmation,
    pendingConfirmation: MutableState<PendingConfirmation?>,
) {
    // The confirmation is cleared before onConfirm runs, so its dialog closes first, and any new
    // confirmation that onConfirm writes is not wiped by this clear.
    pendingConfirmation.writePendingConfirmation(null)
    confirmation.onConfirm()
}

private fun SaveCalendarFormulario(
    viewModel: MainScreenViewModel,
    calendarFormulario: MutableState<FormularioCalendario?>,
    formulario: FormularioCalendario,
    showError: (String) -> Unit,
) {
    // The form holder is cleared only through onSaved, so on failure the form stays open and
    // showError receives the message.
    viewModel.guardarFechaCalendario(
        formulario = formulario,
        onSaved = { calendarFormulario.writeCalendarFormulario(null) },
        onError = showError,
    )
}

private fun RenameDivisionAction(
    viewModel: MainScreenViewModel,
    divisionId: String,
    renameText: MutableState<String?>,
    nuevoNombre: String,
) {
    // The rename text is cleared before the view model call, closing the dialog, and the name is
    // trimmed, so "  A  " is saved as "A".
    renameText.writeRenameText(null)
    viewModel.renameDivision(divisionId, nuevoNombre.trim())
}

// Asks for confirmation before saving when some students are left without a grade.
private fun SaveEvaluativoWithNotes(
    evaluativo: EdicionEvaluativo,
    viewModel: MainScreenViewModel,
    evaluativoEdit: MutableState<EdicionEvaluativo?>,
    pendingConfirmation: MutableState<PendingConfirmation?>,
    notas: Map<String, Double?>,
    notasVacias: Int,
) {
    // guardar is built once and either run now or handed over as onConfirm, so both paths save the
    // same notas map.
    val guardar = {
        SaveEvaluativo(
            viewModel = viewModel,
            evaluativo = evaluativo,
            notas = notas,
            evaluativoEdit = evaluativoEdit,
        )
    }

    // With notasVacias 1 the singular message is shown, and with 3 it reads "3 alumnos quedan sin
    // nota…". Zero or less saves without asking.
    if (notasVacias > 0) {
        pendingConfirmation.writePendingConfirmation(
            PendingConfirmation(
                title = "Alumnos sin nota",
                message = if (notasVacias == 1) {
                    "Un alumno queda sin nota en \"${evaluativo.titulo}\". \u00bfQuer\u00e9s guardar igual?"
                } else {
                    "$notasVacias alumnos quedan sin nota en \"${evaluativo.titulo}\". \u00bfQuer\u00e9s guardar igual?"
                },
                confirmLabel = "Guardar",
                onConfirm = guardar,
            ),
        )
    } else {
        guardar()
    }
}

private fun SaveEvaluativo(
    viewModel: MainScreenViewModel,
    evaluativo: EdicionEvaluativo,
    notas: Map<String, Double?>,
    evaluativoEdit: MutableState<EdicionEvaluativo?>,
) {
    val guardado = viewModel.guardarEvaluativo(
        evaluativoId = evaluativo.id,
        titulo = evaluativo.titulo,
        fecha = evaluativo.fecha,
        periodo = evaluativo.periodo,
        notas = notas,
    )
    // guardarEvaluativo reports whether it saved, and the edit holder is cleared only on true, so
    // a failed save leaves the editor open with its data.
    if (guardado) {
        evaluativoEdit.writeEvaluativoEdit(null)
    }
}
