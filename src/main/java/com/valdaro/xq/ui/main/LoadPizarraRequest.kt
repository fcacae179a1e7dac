/*
 * Fetches one page of pizarra posts from the "obtenerPizarra" callable function and merges it into
 * the dashboard state. The course is identified by pizarraId, or by institucion, turno and
 * division, with an optional paging cursor. A paused board clears the posts and shows its message.
 * Otherwise the posts are parsed, then either replace the list or are appended to it, and the next
 * cursor is stored. Every state update returns the state unchanged if uid or pizarraCurso differs
 * from the snapshot, so late responses for another user or course are dropped.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

internal suspend fun MainScreenViewModel.loadPizarraRequest(
    curso: CursoDestinoOption,
    cursor: Map<String, String>?,
    state: XqDashboardState,
    append: Boolean,
) {
    try {
        val params = buildMap<String, Any?> {
            val pizarraId = curso.pizarraId
            // pizarraId takes precedence, and the three course fields are sent only when it is
            // null.
            if (pizarraId != null) {
                put("pizarraId", pizarraId)
            } else {
                put("institucion", curso.institucion)
                put("turno", curso.turno)
                put("division", curso.division)
            }
            // Omitted for the first page; later pages send the map previously saved in
            // pizarraCursor.
            cursor?.let { put("cursor", it) }
        }
        @Suppress("UNCHECKED_CAST")
        val response = Firebase.functions("us-central1")
            .getHttpsCallable("obtenerPizarra")
            .call(params)
            .await()
            .data as? Map<String, Any?>

        // Only a Boolean true counts, so a null response or a missing key falls through to normal
        // parsing.
        if (response?.get("pausada") == true) {
            val mensaje = response["mensaje"] as? String ?: "Esta pizarra está en pausa."
            _dashboardState.update { current ->
                if (current.uid != state.uid || current.pizarraCurso != curso) return@update current
                // For read-only students the resource lists are also emptied; other users keep
                // their current lists.
                current.copy(
                    publicacionesPizarra = emptyList(),
                    isLoadingPizarra = false,
                    documentosAsignaturas = if (state.isAlumnoReadOnly) emptyList() else current.documentosAsignaturas,
                    trabajosPracticos = if (state.isAlumnoReadOnly) emptyList() else current.trabajosPracticos,
                    pizarraError = mensaje,
                    pizarraCursor = null,
                )
            }
            return
        }

        // Entries that are not maps or lack a String id are dropped, and other missing fields get
        // defaults.
        val publicaciones = (response?.get("publicaciones") as? List<Any?> ?: emptyList())
            .mapNotNull { item ->
                val record = item as? Map<String, Any?> ?: return@mapNotNull null
                PublicacionPizarraRecord(
                    id = record["id"] as? String ?: return@mapNotNull null,
                    docenteNombre = record["docenteNombre"] as? String ?: "Docente",
                    titulo = record["titulo"] as? String ?: "",
                    cuerpo = record["cuerpo"] as? String ?: "",
                    createdAt = record["createdAt"] as? String ?: "",
                    asignatura = record["asignatura"] as? String,
                    propia = record["propia"] == true,
                )
            }
        // Resources are parsed only on a first-page load for read-only students; null keeps the
        // current lists.
        val parsedListas = if (state.isAlumnoReadOnly && !append) {
            parseRecursosPizarra(response)
        } else {
            null
        }
        val next = response?.get("siguienteCursor") as? Map<String, Any?>
        val nextCursor = next?.get("createdAt") as? String
        val nextIds = next?.get("id") as? String

        _dashboardState.update { current ->
            if (current.uid != state.uid || current.pizarraCurso != curso) return@update current
            val combined = if (append) current.publicacionesPizarra + publicaciones else publicaciones
            // For example, current ids [a, b] appended with page [b, c] gives [a, b, c], since
            // distinctBy keeps the first occurrence.
            val unique = combined.distinctBy { it.id }
            current.copy(
                publicacionesPizarra = unique,
                isLoadingPizarra = false,
                pizarraCursor = nextCursor?.takeIf { nextIds != null }?.let {
                    // A cursor is stored only when both createdAt and id are Strings; otherwise it
                    // is null, which ends paging.
                    mapOf("createdAt" to it, "id" to nextIds!!)
                },
                documentosAsignaturas = parsedListas?.first ?: current.documentosAsignaturas,
                trabajosPracticos = parsedListas?.second ?: current.trabajosPracticos,
            )
        }
        if (parsedListas != null) {
            // Runs after the state update and uses the newly parsed trabajos prácticos list.
            loadEntregasPropias(state.uid, curso, parsedListas.second)
        }
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a load error.
        throw error
    } catch (error: Exception) {
        // Existing posts are kept; only the loading flag is cleared and the error message is set.
        _dashboardState.update { current ->
            if (current.uid != state.uid || current.pizarraCurso != curso) return@update current
            current.copy(
                isLoadingPizarra = false,
                pizarraError = error.message ?: "No se pudo cargar la pizarra.",
            )
        }
    }
}
