/*
 * Shows a course's whiteboard join code and its students in a dialog, using Firebase callable
 * functions in us-central1. obtenerCodigoPizarra asks codigoPizarra for the board matching the
 * course fields and builds a CodigoPizarra, with parseMiembros turning the raw member list into
 * MiembroPizarra values. Inside the dialog, the local actualizar function makes every server call:
 * the first load, retry, regenerate, student removal and permission changes. It wraps each call
 * with the cargando and error state and then replaces datos. The regenerate and remove buttons
 * only open confirmation dialogs, and the request starts once the user confirms.
 */
package com.valdaro.xq.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Bad entries are dropped rather than failing the whole list, so [{uid:"a"}, "x", {nombre:"B"}]
 * yields one member: uid "a", name "Alumno", puedeEscribir false.
 */
private fun parseMiembros(respuesta: Map<*, *>?): List<MiembroPizarra> {
    // A null response or a missing or non-list "miembros" gives an empty list, so callers never
    // receive null.
    val lista = respuesta?.get("miembros") as? List<*> ?: emptyList<Any?>()
    return lista.mapNotNull { item ->
        val mapa = item as? Map<*, *> ?: return@mapNotNull null
        // An entry without a string uid is skipped, because a member without a uid could not be
        // addressed by the permission or removal calls.
        val uid = mapa["uid"] as? String ?: return@mapNotNull null
        MiembroPizarra(
            uid,
            mapa["nombre"] as? String ?: "Alumno",
            mapa["puedeEscribir"] == true,
        )
    }
}

/**
 * With regenerar true the server is asked to issue a new code. A response without a map or
 * pizarraId, or with an empty code while not paused, throws IllegalStateException, and actualizar
 * shows it as the dialog error.
 */
private suspend fun obtenerCodigoPizarra(curso: CursoDestinoOption, regenerar: Boolean): CodigoPizarra {
    val resultado = Firebase.functions("us-central1")
        .getHttpsCallable("codigoPizarra")
        .call(
            mapOf(
                "institucion" to curso.institucion,
                "turno" to curso.turno,
                "division" to curso.division,
                "regenerar" to regenerar,
            )
        )
        .await()
    val data = resultado.data as? Map<*, *> ?: error("No se recibió la pizarra.")
    val pizarraId = data["pizarraId"] as? String ?: error("No se recibió la pizarra.")
    // Only a Boolean true counts as paused. An absent flag or any other value means the board is
    // active.
    val pausada = data["pausada"] == true
    // A missing code becomes an empty string, so the check below decides whether that is
    // acceptable.
    val codigo = data["codigo"] as? String ?: ""
    // Una pizarra en pausa puede venir sin código
    check(codigo.isNotEmpty() || pausada) { "No se recibió el código." }
    return CodigoPizarra(pizarraId, codigo, parseMiembros(data), pausada)
}

@Composable
fun PizarraCodigoDialog(
    curso: CursoDestinoOption,
    canRegenerate: Boolean,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every state value is remembered with curso as key, so opening another course discards the
    // previous board, error and pending confirmations.
    var datos by remember(curso) { mutableStateOf<CodigoPizarra?>(null) }
    var error by remember(curso) { mutableStateOf<String?>(null) }
    // This starts as true so the progress bar shows before the first load in LaunchedEffect
    // finishes.
    var cargando by remember(curso) { mutableStateOf(true) }
    var confirmarRegenerar by remember(curso) { mutableStateOf(false) }
    var miembroAQuitar by remember(curso) { mutableStateOf<MiembroPizarra?>(null) }

    // A permission change takes priority over a removal. If both are null, or no board has loaded
    // yet, the call falls through to a plain reload of the board.
    suspend fun actualizar(
        regenerar: Boolean = false,
        quitar: MiembroPizarra? = null,
        cambiarPermiso: Pair<MiembroPizarra, Boolean>? = null,
    ) {
        cargando = true
        error = null
        try {
            // This is read before any call. While datos is still null, permission and removal
            // requests skip their own call and only reload.
            val pizarraId = datos?.id
            if (cambiarPermiso != null && pizarraId != null) {
                // la respuesta trae la lista nueva de miembros
                val respuesta = Firebase.functions("us-central1")
                    .getHttpsCallable("autorizarMensajesAlumno")
                    .call(
                        mapOf(
                            "pizarraId" to pizarraId,
                            "alumnoUid" to cambiarPermiso.first.uid,
                            "autorizado" to cambiarPermiso.second,
                        )
                    )
                    .await()
                val data = respuesta.data as? Map<*, *>
                // Only the member list is replaced, so the code and pause state keep their earlier
                // values. If the response lacks "miembros", the list becomes empty.
                datos = datos?.copy(miembros = parseMiembros(data))
            } else {
                // After a removal the whole board is fetched again rather than edited locally, so
                // the list reflects what the server kept.
                if (quitar != null && pizarraId != null) {
                    Firebase.functions("us-central1")
                        .getHttpsCallable("quitarAlumnoPizarra")
                        .call(mapOf("pizarraId" to pizarraId, "alumnoUid" to quitar.uid))
                        .await()
                }
                datos = obtenerCodigoPizarra(curso, regenerar)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // datos is left untouched here, so after a failed action the previous board stays
            // visible under the error.
            error = e.message ?: "No se pudo cargar el código de la pizarra."
        } finally {
            // This runs after success, failure and cancellation alike, so the buttons disabled by
            // cargando become usable again.
            cargando = false
        }
    }

    // The load runs once per curso and starts again when the course changes.
    LaunchedEffect(curso) { actualizar() }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Aceptar") }
        },
        title = { Text("Código de pizarra") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(curso.label)
                if (cargando) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    // The retry button is disabled while a request is in flight, which prevents
                    // overlapping reloads.
                    TextButton(
                        onClick = { scope.launch { actualizar() } },
                        enabled = !cargando,
                    ) { Text("Actualizar") }
                }
                // The error and the board can both show at once, for example when a permission
                // change fails after a successful load.
                datos?.let { datosActuales ->
                    if (datosActuales.pausada) {
                        Text(
                            "Tus alumnos están en pausa: no ven esta pizarra, " +
                                "no reciben avisos ni pueden escribirte hasta que " +
                                "actives la suscripción.",
                            color = MaterialTheme.colorScheme.error,
                        )
                    } else {
                        Text(datosActuales.codigo, style = MaterialTheme.typography.headlineMedium)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Copiar puts the code on the system clipboard and is not disabled
                            // while loading.
                            TextButton(onClick = {
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
                                    as ClipboardManager
                                clipboard.setPrimaryClip(
                                    ClipData.newPlainText("Código de pizarra", datosActuales.codigo)
                                )
                            }) { Text("Copiar") }
                            // Regenerar only raises the confirmation flag; the request is sent
                            // from the confirmation dialog.
                            if (canRegenerate) {
                                TextButton(
                                    onClick = { confirmarRegenerar = true },
                                    enabled = !cargando,
                                ) { Text("Regenerar") }
                            }
                        }
                    }

                    if (datosActuales.miembros.isEmpty()) {
                        Text("Todavía no se unieron alumnos.")
                    } else {
                        Text("Alumnos de esta pizarra", style = MaterialTheme.typography.titleSmall)
                        Text(
                            "«Escribe» permite que ese alumno te mande mensajes. " +
                                "Los alumnos no se escriben entre ellos.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        datosActuales.miembros.forEach { miembro ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(miembro.nombre, modifier = Modifier.weight(1f))
                                // The checkbox shows the server's value. A click sends the new
                                // value, and the box changes only when the response replaces the
                                // member list.
                                Checkbox(
                                    checked = miembro.puedeEscribir,
                                    onCheckedChange = { nuevo ->
                                        scope.launch {
                                            actualizar(cambiarPermiso = miembro to nuevo)
                                        }
                                    },
                                    // Pausada: solo se permite revocar un permiso que
                                    // sigue vigente; para autorizar hace falta la
                                    // suscripción activa.
                                    enabled = !cargando &&
                                        (!datosActuales.pausada || miembro.puedeEscribir),
                                )
                                Text("Escribe", style = MaterialTheme.typography.bodySmall)
                                // Quitar only stores the member, which opens the removal
                                // confirmation.
                                TextButton(
                                    onClick = { miembroAQuitar = miembro },
                                    enabled = !cargando,
                                ) { Text("Quitar") }
                            }
                        }
                    }
                }
            }
        },
    )

    // The flag is cleared before the launch, so the confirmation closes at once while the
    // regenerate request runs in scope.
    if (confirmarRegenerar) {
        AlertDialog(
            onDismissRequest = { confirmarRegenerar = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmarRegenerar = false
                    scope.launch { actualizar(regenerar = true) }
                }) { Text("Regenerar") }
            },
            dismissButton = {
                TextButton(onClick = { confirmarRegenerar = false }) { Text("Cancelar") }
            },
            title = { Text("Regenerar código de pizarra") },
            text = { Text("El código anterior dejará de funcionar y solo los alumnos que ya se unieron podrán seguir conectados.") },
        )
    }

    // The captured miembro is still passed to actualizar after miembroAQuitar is reset to null, so
    // clearing the flag first is harmless.
    miembroAQuitar?.let { miembro ->
        AlertDialog(
            onDismissRequest = { miembroAQuitar = null },
            confirmButton = {
                TextButton(onClick = {
                    miembroAQuitar = null
                    scope.launch { actualizar(quitar = miembro) }
                }) { Text("Quitar") }
            },
            dismissButton = {
                TextButton(onClick = { miembroAQuitar = null }) { Text("Cancelar") }
            },
            title = { Text("Quitar alumno") },
            text = {
                Text("¿Querés quitar a ${miembro.nombre} de esta pizarra?")
            },
        )
    }
}
