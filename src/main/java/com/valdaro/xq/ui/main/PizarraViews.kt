/*
 * Renders one course's board screen and the cards used in it, as stateless Compose views that get
 * their data and act only through parameters and callbacks. PizarraSectionView keeps the draft
 * post, scheduling choice and dialog flags as local state keyed on the user and course, and it
 * asks the caller to load posts and refresh subscriptions through effects. Turning on
 * notifications may first go through the Android notification permission request. The course's
 * posts, the scheduled messages and the loading, error and paging rows are all items of one
 * LazyColumn.
 */
package com.valdaro.xq.ui.main

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu950

/**
 * Shows the board for curso, with an optional compose form for users who can publish. The caller
 * owns the posts, the loading and error state, and the subscriptions, and it changes them through
 * the on* callbacks. This view holds only the draft form, the code dialog flag and the course
 * waiting on a permission result.
 */
@Composable
fun PizarraSectionView(
    uid: String,
    curso: CursoDestinoOption?,
    posts: List<PublicacionPizarraRecord>,
    subscribedTopics: Set<String>,
    isLoading: Boolean,
    error: String?,
    hasMore: Boolean,
    isPublishing: Boolean,
    canPublish: Boolean,
    formularioAbierto: Boolean,
    onCerrarFormulario: () -> Unit,
    onLoad: (CursoDestinoOption, Boolean) -> Unit,
    onRefreshSubscriptions: () -> Unit,
    onToggleSubscription: (CursoDestinoOption, Boolean) -> Unit,
    onPublish: (String, String, CursoDestinoOption, Long?, () -> Unit) -> Unit,
    onDelete: (String) -> Unit,
    informacion: @Composable () -> Unit = {},
    programados: List<MensajeProgramadoRecord> = emptyList(),
    errorProgramados: Boolean = false,
    programadoEnProceso: String? = null,
    onProgramado: (MensajeProgramadoRecord, String, Long?) -> Unit = { _, _, _ -> },
) {
    val currentCurso = curso
    // With no course selected, only this hint is composed; no state, effects or list below are
    // created until a course arrives.
    if (currentCurso == null) {
        Text("Elegí un curso desde Inicio para abrir su pizarra.", Modifier.padding(12.dp))
        return
    }

    val context = LocalContext.current
    // Each remember is keyed on uid and currentCurso, so switching user or course drops the unsent
    // draft and its schedule.
    var titulo by remember(uid, currentCurso) { mutableStateOf("") }
    var cuerpo by remember(uid, currentCurso) { mutableStateOf("") }
    var programar by remember(uid, currentCurso) { mutableStateOf(false) }
    var fecha by remember(uid, currentCurso) { mutableStateOf<Long?>(null) }
    var mostrarCodigo by remember(uid, currentCurso) { mutableStateOf(false) }
    // Course waiting for the notification permission result
    var cursoSeleccionado by remember(uid, currentCurso) { mutableStateOf<CursoDestinoOption?>(null) }
    // Reads and clears the pending course before acting, so a stale selection is never reused. On
    // denial nothing is toggled, and the switch stays off because subscribedTopics is unchanged.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val selected = cursoSeleccionado
        cursoSeleccionado = null
        if (granted && selected != null) {
            onToggleSubscription(selected, true)
        }
    }

    // Subscriptions refresh once per user, while the first page of posts reloads whenever the user
    // or course changes. The second onLoad argument is false here and in Actualizar, and true only
    // from Cargar más.
    LaunchedEffect(uid) { onRefreshSubscriptions() }
    LaunchedEffect(uid, currentCurso) { onLoad(currentCurso, false) }

    if (mostrarCodigo) {
        // Regeneration in the dialog is tied to the same canPublish flag that gates the compose
        // form.
        PizarraCodigoDialog(curso = currentCurso, canRegenerate = canPublish) {
            mostrarCodigo = false
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(bottom = EspacioBotonFlotante),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(currentCurso.institucion, color = Nandu950, style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = { mostrarCodigo = true }) { Text("Tengo un código de curso o pizarra") }
            }
        }
        // The form needs both the publish right and the caller's open flag; closing goes through
        // onCerrarFormulario, so the caller controls visibility.
        if (canPublish && formularioAbierto) {
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Nueva publicación", style = MaterialTheme.typography.titleMedium)
                        OutlinedTextField(
                            value = titulo,
                            onValueChange = { if (it.length <= 150) titulo = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Título") },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = cuerpo,
                            onValueChange = { if (it.length <= 2000) cuerpo = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Mensaje") },
                            maxLines = 6,
                            minLines = 3,
                        )
                        // PublicacionSelector only reports changes; the schedule flag and date
                        // live here, so they survive while the form stays open.
                        PublicacionSelector(
                            programar = programar,
                            onProgramarChange = { programar = it },
                            publicarEnMillis = fecha,
                            onFechaChange = { fecha = it },
                            enabled = !isPublishing,
                        )
                        Row(
                            modifier = Modifier.align(Alignment.End),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            TextButton(onClick = onCerrarFormulario, enabled = !isPublishing) { Text("Cancelar") }
                            // Enabled only with a non-blank title and body and, when scheduling, a
                            // chosen date. For example, programar = true with fecha = null keeps
                            // the button disabled.
                            Button(
                                enabled = !isPublishing &&
                                    titulo.isNotBlank() &&
                                    cuerpo.isNotBlank() &&
                                    (!programar || fecha != null),
                                onClick = {
                                    onPublish(titulo, cuerpo, currentCurso, fecha.takeIf { programar }) {
                                        // Runs only if onPublish invokes the completion lambda, so
                                        // the draft is kept when the caller never calls it. A date
                                        // left set while programar is off is sent as null by
                                        // takeIf, so the post goes out immediately.
                                        titulo = ""; cuerpo = ""; programar = false; fecha = null
                                        onCerrarFormulario()
                                    }
                                },
                            ) {
                                // The label follows both the schedule flag and isPublishing, so
                                // the pressed button shows progress in the matching wording.
                                Text(
                                    if (programar) {
                                        if (isPublishing) "Programando…" else "Programar"
                                    } else {
                                        if (isPublishing) "Publicando…" else "Publicar"
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
        // The caller-supplied informacion slot gets a fixed key so it keeps its state as rows
        // above it appear or vanish.
        item(key = "informacion") { informacion() }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Avisos de esta pizarra", fontWeight = FontWeight.SemiBold)
                Switch(
                    checked = currentCurso.notificationTopics.all { subscribedTopics.contains(it) },
                    onCheckedChange = { checked ->
                        if (
                            checked &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.POST_NOTIFICATIONS,
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // On Android 13 and later, turning on without POST_NOTIFICATIONS
                            // stores the course and asks for the permission. The subscription
                            // happens later, in the launcher callback. Turning off, or running on
                            // older versions, calls onToggleSubscription directly.
                            cursoSeleccionado = currentCurso
                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            onToggleSubscription(currentCurso, checked)
                        }
                    },
                )
            }
        }

        // The scheduled section appears only for publishers, and only when there is something to
        // show or a load error.
        if (canPublish && (programados.isNotEmpty() || errorProgramados)) {
            item { Text("Publicaciones programadas") }
            if (errorProgramados) {
                item {
                    Text(
                        "No se pudieron cargar los mensajes programados.",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            // The "programado-" prefix keeps these keys apart from the raw post ids used for posts
            // in the same list. A non-null programadoEnProceso disables every scheduled card, not
            // just the one being changed.
            items(programados.size, key = { "programado-${programados[it].id}" }) { index ->
                MensajeProgramadoCard(programados[index], programadoEnProceso == null) { accion, millis ->
                    onProgramado(programados[index], accion, millis)
                }
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Publicaciones", style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = { onLoad(currentCurso, false) }, enabled = !isLoading) {
                    Text("Actualizar")
                }
            }
        }
        if (isLoading) {
            item { Row(Modifier.fillMaxWidth(), Arrangement.Center) { CircularProgressIndicator() } }
        }
        // The empty hint needs all three conditions, so it never appears during a load or next to
        // an error message.
        if (!isLoading && error == null && posts.isEmpty()) {
            item { Text("Todavía no hay publicaciones.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Passing null instead of onDelete hides the Borrar button on every post for users who
        // cannot publish.
        items(posts.size, key = { posts[it].id }) { index ->
            PublicacionPizarraCard(posts[index], if (canPublish) onDelete else null)
        }
        // The error row comes after the posts, so posts already loaded stay visible when a refresh
        // or a next page fails.
        error?.let {
            item { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        if (hasMore) {
            item {
                // Disabled while loading, which blocks a second page request while one is still
                // running.
                TextButton(onClick = { onLoad(currentCurso, true) }, enabled = !isLoading) {
                    Text("Cargar más")
                }
            }
        }
    }
}

/**
 * Reports user actions as a name and an optional time: "reprogramar" with the new millis, or
 * "publicar" and "eliminar" with null. The caller decides what each one does.
 */
@Composable
fun MensajeProgramadoCard(
    mensaje: MensajeProgramadoRecord,
    enabled: Boolean,
    onAccion: (String, Long?) -> Unit,
) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Nandu50)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(mensaje.titulo, style = MaterialTheme.typography.titleMedium)
            Text(mensaje.cuerpo, style = MaterialTheme.typography.bodyMedium)
            // A stored error replaces the schedule chip, so a failed message shows why it was not
            // published instead of its planned time.
            if (mensaje.error != null) {
                Text(
                    "No se publicó: ${mensaje.error}",
                    color = MaterialTheme.colorScheme.error,
                )
            } else {
                ProgramadoChip(mensaje.publicarEnMillis)
            }
            // Each confirmed date change is sent at once as a "reprogramar" action; there is no
            // separate save step.
            DateTimeField(
                label = "Cambiar fecha",
                publicarEnMillis = mensaje.publicarEnMillis,
                onFechaChange = { millis -> onAccion("reprogramar", millis) },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = { onAccion("publicar", null) }, enabled = enabled) { Text("Publicar ahora") }
                TextButton(onClick = { onAccion("eliminar", null) }, enabled = enabled) { Text("Eliminar") }
            }
        }
    }
}

/**
 * Passing onDelete shows a Borrar button that sends the post id; leaving it null shows a read-only
 * card.
 */
@Composable
fun PublicacionPizarraCard(
    post: PublicacionPizarraRecord,
    onDelete: ((String) -> Unit)? = null,
) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Nandu50)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(post.titulo, style = MaterialTheme.typography.titleMedium)
            // Null parts are dropped and blank ones filtered out before joining. For example, no
            // teacher name, subject "Historia" and a formatted date give "Historia · <date>" with
            // no empty separator.
            val meta = listOfNotNull(post.docenteNombre, post.asignatura, formatFechaMensaje(post.createdAt))
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            Text(meta, style = MaterialTheme.typography.bodySmall)
            Text(post.cuerpo, style = MaterialTheme.typography.bodyMedium)
            onDelete?.let { deleteAction ->
                TextButton(onClick = { deleteAction(post.id) }, Modifier.align(Alignment.End)) {
                    Text("Borrar")
                }
            }
        }
    }
}
