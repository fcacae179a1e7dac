package com.valdaro.xq.ui.main

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.fcm.FcmCourseManager
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainScreenViewModel(private val appContext: Context?) : ViewModel() {

    // ── Estado único del dashboard ───────────────────────────────────────────
    private val _dashboardState = MutableStateFlow(XqDashboardState())
private var avisosAlumnoJob: Job? = null
    private var documentosListener: ListenerRegistration? = null
    private var trabajosPracticosListener: ListenerRegistration? = null
    private var documentosPropios: List<DocumentoAsignaturaRecord> = emptyList()
    private var trabajosPropios: List<TrabajoPracticoRecord> = emptyList()

    // ── Sincronización de avisos del alumno ──────────────────────────────────
    // Sincroniza los tableros de avisos del alumno y (des)suscribe sus push;
    // una sincronización nueva cancela la anterior.
    private fun syncAvisosAlumno(
        uid: String,
        ids: List<String>,
        subscribe: Boolean,
        reportError: Boolean
    ) {
        // Without a context, nothing is synced and the loading flag is never set.
        val app = appContext ?: return
        // Only one sync runs at a time; the previous job is cancelled before the new one starts.
        avisosAlumnoJob?.cancel()
        avisosAlumnoJob = viewModelScope.launch {
            _dashboardState.update {
                it.copy(avisosCargandoAlumno = true)
            }
            try {
                FcmCourseManager.syncStudentBoards(app, uid, ids, subscribe)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a superseded sync ends quietly instead of showing an
                // error; the finally block still runs.
                throw error
            } catch (error: Exception) {
                // Solo se informa el error si fue pedido y el usuario sigue siendo el mismo.
                if (reportError && _dashboardState.value.uid == uid) {
                    setFeedback(error.message ?: "No se pudieron actualizar los avisos.", isError = true)
                }
            } finally {
                // The loading flag is cleared only while the same user is shown, so a finished
                // sync for an earlier user leaves the new user's state alone.
                _dashboardState.update { current ->
                    if (current.uid == uid) current.copy(avisosCargandoAlumno = false) else current
                }
            }
        }
    }

    // ── Utilidad: suscribir múltiples queries a un único listener ────────────
    private fun listenMerged(
        queries: List<Query>,
        onChange: (List<DocumentSnapshot>) -> Unit
    ): ListenerRegistration {
        // Holds the last snapshot of each query, keyed by document id. Merging in query order
        // means a later query wins on a shared id: {a,b} and {b,c} give a, b from the second
        // query, then c.
        val latest = MutableList(queries.size) { emptyMap<String, DocumentSnapshot>() }
        val registrations = ArrayList<ListenerRegistration>(queries.size)
        queries.forEachIndexed { index, query ->
            registrations += query.addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) return@addSnapshotListener
                latest[index] = snapshot.documents.associateBy { it.id }
                val merged = LinkedHashMap<String, DocumentSnapshot>()
                latest.forEach { merged.putAll(it) }
                onChange(merged.values.toList())
            }
        }
        // Removing the returned registration stops every query listener at once.
        return ListenerRegistration { registrations.forEach { it.remove() } }
    }

    private fun startDocumentosListener() {
        // Old listeners are removed first, even if setup stops early below, so repeated calls
        // never stack listeners.
        documentosListener?.remove()
        trabajosPracticosListener?.remove()
        // If the Firestore instance cannot be obtained, no listeners are started.
        val firestore = runCatching {
            FirebaseFirestore.getInstance("default")
        }.getOrNull() ?: return
        // With no signed-in user, no listeners are started.
        val currentUid = getAuth()?.currentUser?.uid ?: return
        documentosListener = listenMerged(
            listOf(firestore.collection("documentosAsignaturas").whereEqualTo("ownerUid", currentUid))
        ) { documentos ->
            documentosPropios = documentos.map { doc ->
                DocumentoAsignaturaRecord(
                    id = doc.id,
                    ownerUid = doc.getString("ownerUid").orEmpty(),
                    docenteNombre = doc.getString("docenteNombre") ?: "Docente",
                    institucion = doc.getString("institucion").orEmpty(),
                    turno = doc.getString("turno").orEmpty(),
                    division = doc.getString("division").orEmpty(),
                    asignatura = doc.getString("asignatura").orEmpty(),
                    cursoKey = doc.getString("cursoKey").orEmpty(),
                    titulo = doc.getString("titulo").orEmpty(),
                    nombreArchivo = doc.getString("fileName").orEmpty(),
                    contentType = doc.getString("contentType").orEmpty(),
                    sizeBytes = doc.getLong("sizeBytes") ?: 0L,
                    storagePath = doc.getString("storagePath").orEmpty(),
                    downloadUrl = doc.getString("downloadUrl").orEmpty(),
                    createdAt = doc.getString("createdAt").orEmpty(),
                    publicado = doc.getBoolean("publicado") ?: true,
                    publicarEnMillis =
                        doc.getTimestamp("publicarEn")?.toDate()?.time ?: 0L
                )
            }
            // Each listener republishes both cached lists, so either collection changing refreshes
            // the combined output.
            publicarRecursosDocente()
        }
        trabajosPracticosListener = listenMerged(
            listOf(
                firestore.collection("trabajosPracticos").whereEqualTo("ownerUid", currentUid)
            )
        ) { trabajos ->
            // Los trabajos sin vencimiento se descartan.
            trabajosPropios = trabajos.mapNotNull { doc ->
                val vencimiento = doc.getTimestamp("vencimiento")?.toDate()
                    ?: return@mapNotNull null
                // A missing publicado counts as published, and a missing publicarEn becomes 0.
                TrabajoPracticoRecord(
                    id = doc.id,
                    ownerUid = doc.getString("ownerUid").orEmpty(),
                    docenteNombre = doc.getString("docenteNombre") ?: "Docente",
                    institucion = doc.getString("institucion").orEmpty(),
                    turno = doc.getString("turno").orEmpty(),
                    division = doc.getString("division").orEmpty(),
                    asignatura = doc.getString("asignatura").orEmpty(),
                    titulo = doc.getString("titulo").orEmpty(),
                    consigna = doc.getString("consigna").orEmpty(),
                    vencimientoMillis = vencimiento.time,
                    publicado = doc.getBoolean("publicado") ?: true,
                    publicarEnMillis =
                        doc.getTimestamp("publicarEn")?.toDate()?.time ?: 0L,
                    archivoNombre = doc.getString("archivoNombre"),
                    archivoUrl = doc.getString("archivoUrl"),
                    archivoStoragePath = doc.getString("archivoStoragePath"),
                    createdAt = doc.getString("createdAt").orEmpty(),
                    entregaCerrada = doc.getBoolean("entregaCerrada") == true,
                    entregaConFotos = doc.getBoolean("entregaConFotos") == true
                )
            }
            publicarRecursosDocente()
        }
        // También se cargan los recursos de los colegas.
        cargarRecursosColegas()
    }

}
