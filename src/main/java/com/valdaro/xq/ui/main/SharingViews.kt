/*
 * Builds the Compose screens for sharing resources: a notification inbox, a dialog for choosing
 * what to share and how, a card for a collaborative space, and a dialog for leaving or ending one.
 * None of these views changes data itself; every action goes back to the caller through a callback
 * that receives the record, the mode or the selection. The share dialog keeps a set of string
 * keys, one per leaf of the turno, division and asignatura tree. The tree helpers compute each
 * checkbox state from that set, toggle whole branches, and turn the set back into nested selection
 * objects when the invitation is sent. The space card and the stop dialog both compare the owner's
 * uid with myUid to choose their texts, and the dialog also decides whether a copy is kept or
 * sent.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valdaro.xq.data.EspacioInfo
import com.valdaro.xq.data.NotificacionRecord
import com.valdaro.xq.data.ShareMode
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu500
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu900
import com.valdaro.xq.ui.theme.Nandu950

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Colours shared by the views below; the internal ones are also visible to other files in the same
 * module.
 */
internal val AmberAccent = Color(0xFFD97706)
internal val ErrorText = Color(0xFFB91C1C)
internal val ErrorBg = Color(0xFFFEF2F2)
private val ErrorBorder = Color(0xFFFECACA)
private val SharedChipBg = Color(0xFFE0E7FF)
private val SharedChipText = Color(0xFF3730A3)

// ---- Helpers ----

@Composable
fun SharedChip(text: String) {
    // RoundedCornerShape(50) rounds each corner by half the size, so the chip always has fully
    // round ends whatever the text length.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(SharedChipBg)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = SharedChipText,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Turns a stored estado key into its visible label. Any other value, including null, gives null,
 * and callers read null as "show no state tag".
 */
internal fun estadoLabel(estado: String?): String? {
    return when (estado) {
        "pendiente" -> "Pendiente"
        "aceptada" -> "Aceptada"
        "rechazada" -> "Rechazada"
        "no-disponible" -> "Ya no disponible"
        else -> null
    }
}

/**
 * Same pill shape and type size as SharedChip, but the colours are parameters so each invitation
 * type and state can be tinted differently.
 */
@Composable
private fun NotifTag(text: String, bg: Color = Nandu100, fg: Color = Nandu900) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Shows the inbox as a header card with "mark all as read", an empty-state card when the list is
 * empty, and a lazy list of items. processingId and the callbacks are passed through unchanged to
 * each item.
 */
@Composable
fun NotificacionesSectionView(
    notificaciones: List<NotificacionRecord>,
    processingId: String?,
    onAccept: (NotificacionRecord) -> Unit,
    onReject: (NotificacionRecord) -> Unit,
    onMarkRead: (NotificacionRecord) -> Unit,
    onDelete: (NotificacionRecord) -> Unit,
    onMarkAllRead: () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = Nandu50,
            )
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Notificaciones", color = Nandu950, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "Invitaciones para recibir recursos compartidos y avisos sobre las que enviaste.",
                        color = Nandu700, fontSize = 11.sp
                    )
                }
                TextButton(onClick = onMarkAllRead) { Text("Marcar todo como leído", color = Nandu600, fontSize = 12.sp) }
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The LazyColumn below is composed even when the list is empty; it simply has zero items,
        // so only this card is seen.
        if (notificaciones.isEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Nandu50)
            ) {
                Text(
                    "No tenés notificaciones.",
                    modifier = Modifier.padding(24.dp),
                    color = Nandu700,
                    fontSize = 13.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys come from each record's id. LazyColumn throws on duplicate keys, so ids must be unique
            // within the list.
            items(notificaciones.size, key = { i -> notificaciones[i].id }) { index ->
                NotificacionItemContent(notificaciones, processingId, onAccept, onReject, onMarkRead, onDelete).Content(index)
            }
        }
    }
}

/** The body of one inbox card: date and tags, the text, invitation answers and the row's actions. */
@Composable
internal fun NotificacionRowContent(
    notif: NotificacionRecord,
    isProcessing: Boolean,
    onAccept: (NotificacionRecord) -> Unit,
    processingId: String?,
    onReject: (NotificacionRecord) -> Unit,
    onMarkRead: (NotificacionRecord) -> Unit,
    onDelete: (NotificacionRecord) -> Unit,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(formatFechaMensaje(notif.createdAt), color = Nandu700, fontSize = 11.sp, modifier = Modifier.weight(1f))
            when {
                // Only invitations get a type tag. A collaborative invitation is recognised by
                // comparing modo with the COLABORATIVO key, and every other invitation gets the
                // plain amber tag.
                notif.tipo != "invitacion" -> Unit
                notif.modo == ShareMode.COLABORATIVO.key -> NotifTag("Invitación a colaborar", Color(0xFFDBEAFE), Color(0xFF1E40AF))
                else -> NotifTag("Invitación", Color(0xFFFEF3C7), Color(0xFF92400E))
            }
        }
        // Invitations come in two modes: a copy to receive, or a space to edit together.
        if (notif.tipo == "invitacion" && notif.modo == ShareMode.COLABORATIVO.key) {
            // The sender is shown by name, falling back to the email when fromNombre is null. For
            // invitations, mensaje is placed inside the sentence as the thing being offered, not
            // shown as a separate body.
            Text("Invitación de ${notif.fromNombre ?: notif.fromEmail} a colaborar editando ${notif.mensaje}.", color = Nandu900, fontSize = 13.sp)
            Text("Los datos se comparten en tiempo real y ambos pueden editarlos.", color = Nandu700, fontSize = 10.sp)
        } else if (notif.tipo == "invitacion") {
            Text("Invitación de ${notif.fromNombre ?: notif.fromEmail} a recibir ${notif.mensaje}.", color = Nandu900, fontSize = 13.sp)
            Text("Podés aceptarla o rechazarla. Si la tenés guardada podés eliminarla.", color = Nandu700, fontSize = 10.sp)
        } else {
            // Notifications that are not invitations show their title, plus mensaje only when it
            // has non-blank text.
            Text(notif.titulo, color = Nandu900, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            if (notif.mensaje.isNotBlank()) Text(notif.mensaje, color = Nandu800, fontSize = 12.sp)
        }
        // State tags and answer buttons apply only to invitations and to answers ("respuesta");
        // any other tipo skips this whole block.
        if (notif.tipo == "invitacion" || notif.tipo == "respuesta") {
            val label = estadoLabel(notif.estado)
            if (label != null) {
                // Received invitations always get a tag, including "Pendiente".
                // Answers to sent invitations get one only after leaving
                // "pendiente". Because label is non-null here, estado is one of
                // the four known values.
                val isRespondida = notif.tipo == "invitacion" || (notif.estado ?: "desconocido") != "pendiente"
                if (isRespondida) {
                    val sEstado = notif.estado ?: "desconocido"
                    // The tag colour follows the state. "pendiente" falls to the else branch, so a
                    // pending received invitation gets a neutral slate tag with Nandu900 text. For
                    // example, estado "rechazada" gives a red background with ErrorText.
                    val bg = when (sEstado) {
                        "aceptada" -> Color(0xFFDCFCE7)
                        "rechazada" -> Color(0xFFFEE2E2)
                        "no-disponible" -> Color(0xFFF1F5F9)
                        else -> Color(0xFFE2E8F0)
                    }
                    val fg = when (sEstado) {
                        "aceptada" -> Color(0xFF166534)
                        "rechazada" -> ErrorText
                        "no-disponible" -> Color(0xFF475569)
                        else -> Nandu900
                    }
                    NotifTag(label, bg, fg)
                }
            }
            // Accept and reject appear only for a pending received invitation.
            // They are disabled only for the item whose id equals processingId, so
            // other items stay actionable meanwhile.
            if (notif.tipo == "invitacion" && (notif.estado ?: "desconocido") == "pendiente") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { onAccept(notif) },
                        enabled = processingId != notif.id,
                        colors = ButtonDefaults.buttonColors(containerColor = Nandu500)
                    ) { Text("Aceptar") }
                    OutlinedButton(
                        onClick = { onReject(notif) },
                        enabled = processingId != notif.id
                    ) { Text("Rechazar", color = ErrorText) }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // "Mark as read" is offered only while the item is unread. Delete is always offered,
            // and the spacer pushes it to the right edge.
            if (!notif.leida) {
                TextButton(onClick = { onMarkRead(notif) }) { Text("Marcar como leída", color = Nandu600, fontSize = 12.sp) }
            }
            Spacer(modifier = Modifier.weight(1f))
            TextButton(onClick = { onDelete(notif) }) { Text("Eliminar", color = ErrorText, fontSize = 12.sp) }
        }
    }
}

// ---- Tri-state tree helpers ----

private fun turnoLeaves(t: ShareTreeTurno, ti: Int): List<String> {
    if (t.divisiones.isEmpty()) return listOf("t:$ti")
    return t.divisiones.flatMapIndexed { di: Int, d: ShareTreeDivision -> divisionLeaves(d, ti, di) }
}

/**
 * An empty division counts as one leaf "d:ti:di" so it can still be chosen; otherwise each
 * asignatura is a leaf "a:ti:di:ai". Keys are built from list positions, so they point at the same
 * items only while the tree keeps its order.
 */
private fun divisionLeaves(d: ShareTreeDivision, ti: Int, di: Int): List<String> {
    if (d.asignaturas.isEmpty()) return listOf("d:$ti:$di")
    return d.asignaturas.indices.map { ai: Int -> "a:$ti:$di:$ai" }
}

/**
 * Derives a parent checkbox from how many of its leaves are selected. With 3 leaves, 0 marked
 * gives Off, 3 gives On, and 1 or 2 give Indeterminate. The two leaf helpers never return an empty
 * list, so a row is never On with nothing marked.
 */
private fun toggleState(leaves: List<String>, selected: Set<String>): ToggleableState {
    val marked = leaves.count { x -> selected.contains(x) }
    if (marked == 0) return ToggleableState.Off
    if (marked == leaves.size) return ToggleableState.On
    return ToggleableState.Indeterminate
}

/**
 * Clicking a row selects every leaf under it unless all of them are already selected, in which
 * case it clears them. For example, leaves {x, y} with only x selected become both selected;
 * clicking again removes both. Keys outside the branch are left untouched.
 */
private fun toggleLeaves(leaves: List<String>, selected: Set<String>): Set<String> {
    val allOn = leaves.all { x -> selected.contains(x) }
    return if (allOn) selected.minus(leaves.toSet()) else selected.plus(leaves)
}

/**
 * Converts the flat key set back into the nested structure sent with the invitation, keeping tree
 * order and names and dropping every turno and division that has no selected leaf. A selected "t:"
 * leaf gives a turno with an empty divisiones list, and a selected "d:" leaf gives a division with
 * an empty asignaturas list. If nothing is selected, the result is an empty list.
 */
private fun buildSelection(tree: List<ShareTreeTurno>, selected: Set<String>): List<ShareSelectionTurno> {
    return tree.mapIndexedNotNull { ti: Int, turno: ShareTreeTurno ->
        val tLeaves = turnoLeaves(turno, ti)
        if (tLeaves.none { selected.contains(it) }) return@mapIndexedNotNull null
        val divisiones = turno.divisiones.mapIndexedNotNull { di: Int, d: ShareTreeDivision ->
            val dLeaves = divisionLeaves(d, ti, di)
            if (dLeaves.none { selected.contains(it) }) return@mapIndexedNotNull null
            // Only asignaturas whose exact "a:" key is in the set are kept, so a partly selected
            // division carries just those names.
            val asignaturas = d.asignaturas.mapIndexedNotNull { ai: Int, a: ShareTreeAsignatura ->
                if (selected.contains("a:$ti:$di:$ai")) a.nombre else null
            }
            ShareSelectionDivision(
                nombre = d.nombre,
                asignaturas = asignaturas
            )
        }
        ShareSelectionTurno(
            nombre = turno.nombre,
            divisiones = divisiones
        )
    }
}

/**
 * Draws one tree line. Tapping the whole row or the checkbox calls the same onToggle, and the
 * start padding grows by 20 dp per indent level (0, 20 or 40 dp here). The trailing slot is drawn
 * under the label.
 */
@Composable
private fun TreeRow(
    label: String,
    state: ToggleableState,
    indent: Int,
    bold: Boolean = false,
    enabled: Boolean,
    onToggle: () -> Unit,
    trailing: @Composable () -> Unit = {}
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onToggle)
            .padding(start = (indent * 20).dp, end = 0.dp, top = 0.dp, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TriStateCheckbox(
            state = state,
            onClick = onToggle,
            enabled = enabled,
            colors = CheckboxDefaults.colors(
                checkedColor = Nandu600
            )
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                color = Nandu950,
                fontSize = 13.sp,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal
            )
            trailing()
        }
    }
}

// ---- Share mode explanation ----

@Composable
private fun ShareModeOption(
    mode: ShareMode,
    selected: Boolean,
    description: String,
    enabled: Boolean,
    onSelect: () -> Unit
) {
    // A selectable card for one share mode. The selected option gets a tinted background and a
    // thicker, darker border. The row and the radio button both call onSelect, and both are
    // ignored when enabled is false.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) Nandu50 else Color.White)
            .border(if (selected) 1.5.dp else 1.dp, if (selected) Nandu500 else Nandu200, RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onSelect)
            .padding(top = 4.dp, end = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = selected,
            onClick = onSelect,
            enabled = enabled,
            colors = RadioButtonDefaults.colors(selectedColor = Nandu600)
        )
        Column {
            Text(mode.label, color = Nandu950, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(description, color = Color(0xFF475569), fontSize = 11.sp) // slate-600
        }
    }
}

// ---- Share dialog ----

@Composable
fun ShareResourcesDialog(
    dialog: ShareDialogState,
    onDismiss: () -> Unit,
    onSend: (String, ShareMode, List<ShareSelectionTurno>) -> Unit
) {
    // The email, mode and selection are remembered with instLabel as the key, so opening the
    // dialog for another institution starts again with an empty email, COPIA mode and nothing
    // selected.
    var email by remember(dialog.instLabel) { mutableStateOf("") }
    var mode by remember(dialog.instLabel) { mutableStateOf(ShareMode.COPIA) }
    var selected by remember(dialog.instLabel) { mutableStateOf(setOf<String>()) }
    // While a send is in progress, every input, the tree, "select all", Send and Cancel are
    // disabled.
    val interactive = !dialog.isSending

    // Rebuilt on every composition from the current tree; it drives the "select all / clear"
    // toggle in the header.
    val allLeaves = buildList {
        dialog.tree.forEachIndexed { ti: Int, t: ShareTreeTurno -> addAll(turnoLeaves(t, ti)) }
    }

    // Send passes the email as typed, the chosen mode and buildSelection of the current keys. It
    // is enabled only when not sending and the tree is not empty, and it does not check the email
    // or require any selection here.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text("Compartir recursos", color = Nandu950, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(dialog.instLabel, color = Nandu700, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("Email de la persona con quien compartir") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = interactive,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
                Text("Modo de compartir", color = Nandu800, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                ShareModeOption(
                    mode = ShareMode.COPIA,
                    selected = mode == ShareMode.COPIA,
                    description = "Recibe una copia independiente. Lo que cada uno modifique después no afecta al otro.",
                    enabled = interactive,
                    onSelect = { mode = ShareMode.COPIA }
                )
                ShareModeOption(
                    mode = ShareMode.COLABORATIVO,
                    selected = mode == ShareMode.COLABORATIVO,
                    description = "Ambos ven y editan los mismos datos en tiempo real.",
                    enabled = interactive,
                    onSelect = { mode = ShareMode.COLABORATIVO }
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Recursos a compartir",
                        modifier = Modifier.weight(1f),
                        color = Nandu800,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    if (allLeaves.isNotEmpty()) {
                        val allMarked = allLeaves.all { x -> selected.contains(x) }
                        TextButton(
                            onClick = { selected = if (allMarked) setOf() else allLeaves.toSet() },
                            enabled = interactive
                        ) {
                            Text(
                                if (allMarked) "Quitar selección" else "Seleccionar todo",
                                color = Nandu600,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, Nandu200, RoundedCornerShape(10.dp))
                        .padding(vertical = 4.dp)
                ) {
                    // When the institution has no turnos, this text is shown and the Send button
                    // stays disabled.
                    if (dialog.tree.isEmpty()) {
                        Text(
                            "Esta institución todavía no tiene turnos, grados/cursos ni asignaturas para compartir.",
                            modifier = Modifier.padding(12.dp),
                            color = Nandu700,
                            fontSize = 12.sp
                        )
                    }
                    // Each turno and division row shows a tri-state box computed from all leaves
                    // beneath it, and toggling it flips that whole branch.
                    dialog.tree.forEachIndexed { ti: Int, t: ShareTreeTurno ->
                        val tLeaves = turnoLeaves(t, ti)
                        TreeRow(
                            label = "Turno ${t.nombre}",
                            state = toggleState(tLeaves, selected),
                            indent = 0,
                            bold = true,
                            enabled = interactive,
                            onToggle = { selected = toggleLeaves(tLeaves, selected) }
                        )
                        t.divisiones.forEachIndexed { di: Int, d: ShareTreeDivision ->
                            val dLeaves = divisionLeaves(d, ti, di)
                            TreeRow(
                                label = d.nombre,
                                state = toggleState(dLeaves, selected),
                                indent = 1,
                                enabled = interactive,
                                onToggle = { selected = toggleLeaves(dLeaves, selected) }
                            )
                            d.asignaturas.forEachIndexed { ai: Int, a: ShareTreeAsignatura ->
                                val key = "a:$ti:$di:$ai"
                                TreeRow(
                                    label = a.nombre,
                                    state = if (selected.contains(key)) ToggleableState.On else ToggleableState.Off,
                                    indent = 2,
                                    enabled = interactive,
                                    onToggle = { selected = toggleLeaves(listOf(key), selected) },
                                    trailing = {
                                        Row(
                                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // The plural follows the count: 1 gives "1 alumno",
                                            // while 0 or 2 give "0 alumnos" or "2 alumnos".
                                            Text(
                                                "${a.alumnos} alumno${if (a.alumnos == 1) "" else "s"}",
                                                color = Nandu700,
                                                fontSize = 11.sp
                                            )
                                            if (a.colaborativa) {
                                                SharedChip("Colaborativa")
                                            }
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
                // A non-null status text shows with an indeterminate progress bar under it; its
                // value comes from the caller's dialog state.
                dialog.statusText?.let { statusText ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(statusText, color = Nandu800, fontSize = 12.sp)
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Nandu600)
                    }
                }
                // A non-null error message appears in a red-bordered box under everything else,
                // next to the status if both are set.
                dialog.errorMessage?.let { errorMessage ->
                    Text(
                        text = errorMessage,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(ErrorBg)
                            .border(1.dp, ErrorBorder, RoundedCornerShape(8.dp))
                            .padding(10.dp),
                        color = ErrorText,
                        fontSize = 12.sp
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onSend(email, mode, buildSelection(dialog.tree, selected))
                },
                enabled = interactive && dialog.tree.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = Nandu600)
            ) {
                Text("Enviar invitación", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = interactive) { Text("Cancelar") }
        }
    )
}

// ---- EspacioCard ----

@Composable
fun EspacioCard(espacio: EspacioInfo, myUid: String, onStop: () -> Unit) {
    // Ownership is decided only by comparing ownerUid with the signed-in uid; everyone else sees
    // the space as shared with them.
    val isOwner = espacio.ownerUid == myUid
    val others = espacio.otros(myUid)
    
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color(0xFFC7D2FE), RoundedCornerShape(10.dp)),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFF))
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SharedChip("Colaborativo")
            
            // A blank institution name falls back to a generic heading, and a blank space name is
            // left out.
            val headerText = if (espacio.institucion.isBlank()) "Recursos compartidos" else espacio.institucion
            Text(headerText, color = Nandu950, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            
            if (espacio.nombre.isNotBlank()) {
                Text(espacio.nombre, color = Color(0xFF475569), fontSize = 11.sp) // slate-600
            }
            
            // There are three texts: a non-owner sees who shared the space; an owner whose otros
            // list is empty is told nobody collaborates any more; otherwise the owner gets a
            // heading followed by the list below.
            val roleText = if (!isOwner) "Compartido contigo por ${espacio.participanteNombre(espacio.ownerUid)}" else if (others.isEmpty()) "Ya nadie colabora en este espacio." else "Compartiste estos recursos con:"
            Text(roleText, color = Nandu800, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            
            // Each uid from otros gets a bullet line. A uid also found in invitados is shown in
            // amber with "(invitación pendiente)".
            others.forEach { uid: String ->
                val pending = espacio.invitados.contains(uid)
                val text = "• ${espacio.participanteNombre(uid)}${if (pending) " (invitación pendiente)" else ""}"
                Text(text, color = if (pending) Color(0xFF92400E) else Nandu900, fontSize = 11.sp)
            }
            
            Spacer(modifier = Modifier.height(4.dp))
            // The same button serves both roles; only its label changes, and onStop gets no
            // argument.
            OutlinedButton(
                onClick = onStop,
                contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp, 4.dp)
            ) {
                Text(
                    text = if (isOwner) "Dejar de compartir" else "Dejar de colaborar",
                    color = ErrorText,
                    fontSize = 11.sp
                )
            }
        }
    }
}

@Composable
fun StopSharingDialog(
    espacio: EspacioInfo,
    myUid: String,
    isProcessing: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (Boolean) -> Unit,
    puedeEnviarCopia: Boolean = true
) {
    // others (from otros) builds the warning text, while participants is every member except the
    // current user and decides the copy option and its label.
    val isOwner = espacio.ownerUid == myUid
    val others = espacio.otros(myUid)
    val participants = espacio.miembros.filter { x -> x != myUid }
    val othersLabel = others.map { uid: String -> espacio.participanteNombre(uid) }.joinToString(", ")
    // A non-owner is always offered to keep a copy. An owner is offered to send one only when at
    // least one other member remains.
    val showCopyOption = !isOwner || participants.isNotEmpty()
    val copyDisabled = isOwner && !puedeEnviarCopia
    // When the owner may not send a copy, the box starts unchecked and cannot be changed. The
    // state is rebuilt when the space id or that condition changes, so it starts checked again
    // whenever copying becomes allowed.
    val checked = remember(espacio.id, copyDisabled) { mutableStateOf(!copyDisabled) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = if (isOwner) "Dejar de compartir" else "Dejar de colaborar",
                color = Nandu950,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // There are three messages: a non-owner leaves the owner's data behind; an owner
                // with no collaborators gets the resources back; otherwise the listed names lose
                // access and the data returns to the owner.
                val message = if (!isOwner) {
                    "Dejarás de ver y editar los recursos de ${espacio.institucion} compartidos por ${espacio.participanteNombre(espacio.ownerUid)}. Los datos seguirán en su cuenta."
                } else if (others.isEmpty()) {
                    "Ya nadie colabora en este espacio. Los recursos de ${espacio.institucion} vuelven a tu espacio personal."
                } else {
                    "$othersLabel dejará(n) de ver y editar los recursos de ${espacio.institucion}. Los datos, con todos los cambios hechos hasta ahora, vuelven a tu espacio personal."
                }
                Text(message, color = Nandu900, fontSize = 13.sp)
                
                // onConfirm receives true only when this row is shown and ticked. For example, an
                // owner with no other members always confirms with false, whatever the box holds.
                if (showCopyOption) {
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(enabled = !isProcessing && !copyDisabled) {
                            // Tapping anywhere on the row flips the box, under the same enabled
                            // rule as the checkbox itself.
                            checked.value = !checked.value
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = checked.value,
                            onCheckedChange = { checked.value = it },
                            enabled = !isProcessing && !copyDisabled,
                            colors = CheckboxDefaults.colors(checkedColor = Nandu600)
                        )
                        val participantsLabel = participants.joinToString(", ") { uid: String -> espacio.participanteNombre(uid) }
                        // A non-owner is offered to keep a copy. An owner is offered to send one
                        // to the listed members, or is told that sending a copy needs an active
                        // subscription when copying is disabled.
                        val rowLabel = if (!isOwner) {
                            "Conservar una copia de los datos en mi cuenta"
                        } else if (!copyDisabled) {
                            "Enviar a $participantsLabel una copia de los datos para que la conserve en su cuenta"
                        } else {
                            "Enviar una copia a $participantsLabel requiere la suscripción activa."
                        }
                        Text(
                            text = rowLabel,
                            color = if (!copyDisabled) Nandu950 else Nandu700,
                            fontSize = 12.sp
                        )
                    }
                }
                // The progress bar shows only while processing, and during that time both buttons
                // and the checkbox are disabled.
                if (isProcessing) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Nandu600)
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !isProcessing,
                onClick = { onConfirm(showCopyOption && checked.value) },
                colors = ButtonDefaults.buttonColors(containerColor = ErrorText)
            ) {
                Text(if (isOwner) "Dejar de compartir" else "Dejar de colaborar")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isProcessing) { Text("Cancelar") }
        }
    )
}
