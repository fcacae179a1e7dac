/*
 * Renders a direct-messaging panel. A chip row switches between received messages, sent messages
 * and a notices slot supplied by the caller, and the area below shows either that slot or a lazy
 * list with an optional compose card on top. Tab, draft and dialog state is held locally and keyed
 * on uid. Sending, marking as read and deleting go through callbacks, and the caller decides
 * whether the form is open. Replying fills the draft, and asks for confirmation first if a body is
 * already typed. Deleting always goes through a confirmation dialog. MensajeDirectoCard draws one
 * message and only reports clicks back.
 */
package com.valdaro.xq.ui.main

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu950

/**
 * isAlumno picks the send path. Students choose a teacher from docentesHabilitados (uid and
 * display name pairs) and send through onSendAlumno, while everyone else types an email and sends
 * through onSend. The draft is cleared, the form closed and the sent tab selected only when the
 * send callback invokes the onSuccess lambda it receives.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MensajesDirectosSectionView(
    uid: String,
    messages: List<MensajeDirectoRecord>,
    isSending: Boolean,
    unreadAvisos: Int,
    isAlumno: Boolean,
    formularioAbierto: Boolean,
    onFormularioChange: (Boolean) -> Unit,
    onSend: (destinoEmail: String, asunto: String, cuerpo: String, onSuccess: () -> Unit) -> Unit,
    docentesHabilitados: List<Pair<String, String>>,
    onSendAlumno: (docenteUid: String, asunto: String, cuerpo: String, onSuccess: () -> Unit) -> Unit,
    onRead: (String) -> Unit,
    onDelete: (String) -> Unit,
    avisosContent: @Composable () -> Unit
) {
    // Keying every local state on uid resets the tab, drafts and dialogs when the signed-in user
    // changes, so one user's draft never shows up for another.
    var bandeja by remember(uid) { mutableStateOf(BandejaDirecta.Recibidos) }
    var destinoEmailDraft by remember(uid) { mutableStateOf("") }
    // Null means no explicit teacher has been picked; destinoActual then falls back to the only
    // enabled teacher, if there is exactly one.
    var destinoDocenteDraftUid by remember(uid) { mutableStateOf<String?>(null) }
    var asuntoDraft by remember(uid) { mutableStateOf("") }
    var cuerpoDraft by remember(uid) { mutableStateOf("") }
    // A non-null id keeps the delete confirmation dialog on screen.
    var pendienteEliminarId by remember(uid) { mutableStateOf<String?>(null) }
    // A non-null record keeps the "discard draft" dialog open until the user confirms or cancels
    // the reply.
    var respuestaPendiente by remember(uid) { mutableStateOf<MensajeDirectoRecord?>(null) }

    // Un alumno solo puede responder a docentes que lo habilitaron.
    fun puedeResponder(record: MensajeDirectoRecord): Boolean =
        if (isAlumno) docentesHabilitados.any { it.first == record.contactoUid } else true

    // Carga destinatario y asunto "Re: ..." en el formulario y lo abre.
    fun prepararRespuesta(record: MensajeDirectoRecord) {
        // Only the recipient field for the current role is set; the other one keeps whatever it
        // held.
        if (isAlumno) destinoDocenteDraftUid = record.contactoUid else destinoEmailDraft = record.contactoEmail
        // This avoids stacking prefixes: "re: Tarea" is kept as is, while "Tarea" becomes "Re:
        // Tarea". The result is cut to 150 characters, the same limit as the subject field.
        asuntoDraft = (if (record.titulo.startsWith("Re: ", ignoreCase = true)) record.titulo else "Re: ${record.titulo}").take(150)
        cuerpoDraft = ""
        onFormularioChange(true)
        // Opening a reply marks an unread message as read.
        if (!record.leido) onRead(record.id)
    }

    val listState = rememberLazyListState()

    // Counts across all messages, not just the visible tab, so the received badge stays correct
    // while another tab is open.
    val noLeidos = messages.count { it.direccion == "recibido" && !it.leido }
    val visibleMessages = messages.filter { it.direccion == bandeja.direccion }

    // Scrolls to the top whenever the user, tab or form visibility changes, so a newly opened form
    // (the first item) is in view. This is skipped on Avisos because the list is not shown there.
    LaunchedEffect(uid, bandeja, formularioAbierto) {
        if (bandeja != BandejaDirecta.Avisos) listState.scrollToItem(0)
    }
    LaunchedEffect(formularioAbierto) {
        // The form only lives inside the list, so opening it while Avisos is selected would leave
        // it hidden; switching to Recibidos makes it visible.
        if (formularioAbierto && bandeja == BandejaDirecta.Avisos) bandeja = BandejaDirecta.Recibidos
    }

    // With [(a, Ana)] and no pick, the result is "a". With two teachers and no pick, the result is
    // null and Send stays disabled until a chip is tapped. A pick that is no longer in the list
    // falls back the same way.
    val destinoActual = destinoDocenteDraftUid?.takeIf { draft -> docentesHabilitados.any { it.first == draft } } ?: docentesHabilitados.singleOrNull()?.first

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip shows its label plus a count when the count is positive, capped as
            // "(99+)"; for example, 150 unread messages show as "(99+)". Enviados never shows a
            // count.
            BandejaDirecta.entries.forEach { item ->
                val badge = when (item) { BandejaDirecta.Recibidos -> noLeidos; BandejaDirecta.Enviados -> 0; BandejaDirecta.Avisos -> unreadAvisos }
                FilterChip(
                    selected = bandeja == item,
                    onClick = { bandeja = item },
                    label = { Text(if (badge > 0) "${item.label} (${if (badge > 99) "99+" else badge})" else item.label) },
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Nandu100, selectedLabelColor = Nandu950)
                )
            }
        }
        if (bandeja == BandejaDirecta.Avisos) {
            // weight(1f) gives the notices slot, or the list, all of the height left under the
            // chip row.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { avisosContent() }
        } else LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = PaddingValues(bottom = EspacioBotonFlotante), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (formularioAbierto) item {
                Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Nuevo mensaje directo", style = MaterialTheme.typography.titleMedium)
                    // A student with no enabled teachers sees only this notice; destinoActual is
                    // then null, so Send stays disabled.
                    if (isAlumno) if (docentesHabilitados.isEmpty()) Text("Ningún docente te habilitó todavía para escribirle.", style = MaterialTheme.typography.bodySmall) else {
                        Text("Elegí a tu docente:", style = MaterialTheme.typography.bodySmall)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            docentesHabilitados.forEach { (dUid, dNombre) ->
                                FilterChip(selected = destinoActual == dUid, onClick = { destinoDocenteDraftUid = dUid }, enabled = !isSending, label = { Text(dNombre) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Nandu100, selectedLabelColor = Nandu950))
                            }
                        }
                    } else OutlinedTextField(value = destinoEmailDraft, onValueChange = { destinoEmailDraft = it.take(320) }, modifier = Modifier.fillMaxWidth(), enabled = !isSending, label = { Text("Para (email)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
                    // Input beyond 150 characters for the subject and 2000 for the body is
                    // silently cut off as the user types.
                    OutlinedTextField(value = asuntoDraft, onValueChange = { asuntoDraft = it.take(150) }, modifier = Modifier.fillMaxWidth(), enabled = !isSending, label = { Text("Asunto") }, singleLine = true)
                    OutlinedTextField(value = cuerpoDraft, onValueChange = { cuerpoDraft = it.take(2000) }, modifier = Modifier.fillMaxWidth(), enabled = !isSending, label = { Text("Mensaje") }, minLines = 3)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Send needs a non-blank subject and body and a valid recipient. Students
                        // need a resolved teacher; everyone else needs the trimmed email to match
                        // Android's Patterns.EMAIL_ADDRESS. Fields are trimmed again when they are
                        // passed on.
                        Button(
                            onClick = {
                                val onSuccess = { destinoEmailDraft = ""; asuntoDraft = ""; cuerpoDraft = ""; onFormularioChange(false); bandeja = BandejaDirecta.Enviados }
                                if (isAlumno) {
                                    // Copying to a local value lets the null check smart-cast it;
                                    // the check repeats the enabled condition.
                                    val targetUid = destinoActual
                                    if (targetUid != null) {
                                        onSendAlumno(targetUid, asuntoDraft.trim(), cuerpoDraft.trim(), onSuccess)
                                    }
                                } else onSend(destinoEmailDraft.trim(), asuntoDraft.trim(), cuerpoDraft.trim(), onSuccess)
                            },
                            enabled = !isSending && asuntoDraft.isNotBlank() && cuerpoDraft.isNotBlank() && if (isAlumno) destinoActual != null else Patterns.EMAIL_ADDRESS.matcher(destinoEmailDraft.trim()).matches(),
                            colors = ButtonDefaults.buttonColors(containerColor = Nandu600)
                        ) { Text(if (isSending) "Enviando…" else "Enviar") }
                        // Cancel only closes the form. The drafts are kept, so reopening the form
                        // shows the same text.
                        TextButton(onClick = { onFormularioChange(false) }, enabled = !isSending) { Text("Cancelar") }
                    }
                } }
            }
            // Only the Recibidos and Enviados tabs reach this point, so the empty message is
            // either the received or the sent wording.
            if (visibleMessages.isEmpty()) item { Text(if (bandeja == BandejaDirecta.Recibidos) "Todavía no recibiste mensajes directos." else "Todavía no enviaste mensajes directos.", style = MaterialTheme.typography.bodyMedium) }
            // Keying items by message id keeps each row's identity stable as the list changes.
            items(visibleMessages, key = { it.id }) { record ->
                // Si ya hay un mensaje a medio escribir, se pide confirmación antes de reemplazarlo.
                MensajeDirectoCard(record, isSending, puedeResponder = puedeResponder(record), onReply = {
                    if (cuerpoDraft.isNotBlank()) respuestaPendiente = record else prepararRespuesta(record)
                }, onRead = { onRead(record.id) }, onDelete = { pendienteEliminarId = record.id })
            }
        }
    }
    // The id is cleared before onDelete runs, so the dialog closes either way; dismissing or
    // cancelling deletes nothing.
    pendienteEliminarId?.let { id -> AlertDialog(onDismissRequest = { pendienteEliminarId = null }, confirmButton = { TextButton(onClick = { pendienteEliminarId = null; onDelete(id) }) { Text("Eliminar") } }, dismissButton = { TextButton(onClick = { pendienteEliminarId = null }) { Text("Cancelar") } }, title = { Text("Eliminar mensaje") }, text = { Text("¿Querés eliminar este mensaje?") }) }
    // Confirming calls prepararRespuesta, which overwrites the recipient and subject and empties
    // the body.
    respuestaPendiente?.let { record -> AlertDialog(onDismissRequest = { respuestaPendiente = null }, confirmButton = { TextButton(onClick = { respuestaPendiente = null; prepararRespuesta(record) }) { Text("Responder") } }, dismissButton = { TextButton(onClick = { respuestaPendiente = null }) { Text("Cancelar") } }, title = { Text("Descartar borrador") }, text = { Text("Se va a reemplazar el mensaje que estás escribiendo.") }) }
}

/**
 * The card has a Nandu50 background when the message is received and unread. Reply appears only
 * for received messages when puedeResponder is true, and mark-as-read only for unread received
 * ones. Delete is always shown.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MensajeDirectoCard(mensaje: MensajeDirectoRecord, isSending: Boolean, puedeResponder: Boolean, onReply: () -> Unit, onRead: () -> Unit, onDelete: () -> Unit) {
    val recibido = mensaje.direccion == "recibido"
    val noLeido = recibido && !mensaje.leido
    // The name is shown with the email in parentheses only when it is non-blank and differs from
    // the email; otherwise the email appears alone.
    val contactoLabel = if (mensaje.contactoNombre.isNotBlank() && mensaje.contactoNombre != mensaje.contactoEmail) "${mensaje.contactoNombre} (${mensaje.contactoEmail})" else mensaje.contactoEmail
    // Formatting reruns only when createdAt changes. A blank result hides the date line.
    val fecha = remember(mensaje.createdAt) { formatFechaMensaje(mensaje.createdAt) }
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = if (noLeido) Nandu50 else MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(mensaje.titulo, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("${if (recibido) "De" else "Para"} $contactoLabel", style = MaterialTheme.typography.bodySmall)
            if (fecha.isNotBlank()) Text(fecha, style = MaterialTheme.typography.bodySmall)
            Text(mensaje.cuerpo, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (recibido && puedeResponder) TextButton(onClick = onReply, enabled = !isSending) { Text("Responder") }
                // Unlike Reply, the mark-as-read and delete buttons stay enabled while a send is
                // in progress.
                if (noLeido) TextButton(onClick = onRead) { Text("Marcar como leído") }
                TextButton(onClick = onDelete) { Text("Eliminar") }
            }
        }
    }
}
