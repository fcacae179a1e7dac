package com.valdaro.xq.ui.main

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Firebase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.functions
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainScreenViewModel : ViewModel() {

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    fun loadEntregasDocente(tp: TrabajoPracticoRecord) {
        val state = _dashboardState.value
        // Only the teacher who owns the TP may load its submissions. Students in read-only mode
        // never reach the fetch.
        if (state.isAlumnoReadOnly || tp.ownerUid != state.uid) return
        viewModelScope.launch {
            // Any read or parse failure becomes an empty list, so a failed load looks the same as
            // a TP with no submissions.
            val entregas = runCatching {
                FirebaseFirestore.getInstance("default").collection("trabajosPracticos")
                    .document(tp.id)
                    .collection("entregas")
                    .get()
                    .await()
                    .documents
                    .map { it.parseEntrega() }
                    .sortedBy { it.nombreCompleto.lowercase() }
            }.getOrDefault(emptyList())
            // Re-checks against the latest state because the user may have changed or become
            // read-only while the fetch ran. Results for a stale user are dropped.
            _dashboardState.update { current ->
                if (current.uid != state.uid || current.isAlumnoReadOnly) {
                    current
                } else {
                    // Merges by TP id, so a reload replaces that TP's earlier list and leaves
                    // other TPs' lists untouched.
                    current.copy(entregasDocente = current.entregasDocente + (tp.id to entregas))
                }
            }
        }
    }

    fun deleteTrabajoPractico(tp: TrabajoPracticoRecord) {
        val state = _dashboardState.value
        if (state.isAlumnoReadOnly || tp.ownerUid != state.uid) return
        viewModelScope.launch {
            runCatching {
                // This calls the two-argument overload taking id and owner, not this method.
                deleteTrabajoPractico(tp.id, tp.ownerUid)
            }.onFailure { error ->
                _dashboardState.update { latest ->
                    latest.copy(feedbackMessage = error.message ?: "No se pudo borrar el TP.", feedbackError = true)
                }
            }
        }
    }

    private fun puedeCambiarEntrega(state: XqDashboardState, tpId: String): Boolean {
        // The submission window is judged against server time, not device time.
        return state.trabajosPracticos.any { it.id == tpId && it.entregaHabilitada(horaServidor()) }
    }

    private fun mostrarErrorEntrega(
        state: XqDashboardState,
        error: Exception,
        mensaje: String
    ) {
        val latest = _dashboardState.value
        // The error is ignored if another user is now signed in.
        if (latest.uid != state.uid) return
        setFeedback(error.message ?: mensaje, isError = true)
        // Ante un rechazo por precondición o permisos, se refresca la pizarra del alumno.
        if (latest.pizarraCurso == state.pizarraCurso
            && error is com.google.firebase.functions.FirebaseFunctionsException
            && error.code in setOf(
                com.google.firebase.functions.FirebaseFunctionsException.Code.FAILED_PRECONDITION,
                com.google.firebase.functions.FirebaseFunctionsException.Code.PERMISSION_DENIED
            )
        ) {
            refrescarPizarraAlumno()
        }
    }

    fun entregarTrabajoPractico(context: Context, tp: TrabajoPracticoRecord, archivos: List<Uri>) {
        val state = _dashboardState.value
        val alumnoUid = getAuth()?.currentUser?.uid ?: return
        // Only students may submit, never during sign-out, and only one TP operation may run at a
        // time. tpEnProceso acts as the lock.
        if (!state.isAlumnoReadOnly || state.isSigningOut || state.tpEnProceso != null) return
        // The TP must have an entry in entregasPropias. Unlike withdrawal, a key mapped to null is
        // accepted here.
        if (!state.entregasPropias.containsKey(tp.id)) return
        if (!puedeCambiarEntrega(state, tp.id)) {
            setFeedback("La entrega está cerrada.", isError = true)
            return
        }
        // Photo submissions allow 1 to 12 files. Any other submission allows exactly one.
        val maxArchivos = if (tp.entregaConFotos) 12 else 1
        if (archivos.isEmpty() || archivos.size > maxArchivos) {
            setFeedback("Elegí entre 1 y $maxArchivos archivos.", isError = true)
            return
        }
        // Takes the lock before launching, so a second tap is rejected at the check above. Both
        // the success and failure paths clear it.
        _dashboardState.update { it.copy(tpEnProceso = tp.id) }

        viewModelScope.launch {
            runCatching {
                val courseId = state.pizarraCurso.ifBlank { return@launch }
                val currentDocente = tp.docenteAsignadoUid
                    ?: return@launch mostrarErrorEntrega(state, IllegalStateException("La entrega no tiene docente asignado."), "No se pudo preparar la entrega.")
                val archivosListos = archivos.mapIndexed { index, uri ->
                    if (tp.entregaConFotos) {
                        com.valdaro.xq.generated.XqCourseFileUploader.uploadTrabajoPracticoEntregaImagePayload(
                            context = context,
                            uri = uri,
                            storageOwnerUid = alumnoUid
                        )
                    } else {
                        com.valdaro.xq.generated.XqCourseFileUploader.uploadTrabajoPracticoEntregaPayload(
                            context = context,
                            uri = uri,
                            storageOwnerUid = alumnoUid
                        )
                    } + mapOf(
                        "deliveryFileType" to if (tp.entregaConFotos) "IMAGE" else "ANY",
                        "orden" to index,
                        "curso" to courseId,
                        "materia" to tp.materia,
                        "tema" to tp.tema,
                        "lapso" to tp.lapso,
                        "titulo" to tp.titulo,
                        "docenteAsignadoUid" to currentDocente
                    )
                }
                reemplazarEntregaTrabajoPractico(
                    courseId = courseId,
                    materia = tp.materia,
                    tema = tp.tema,
                    lapso = tp.lapso,
                    titulo = tp.titulo,
                    currentDocenteUid = currentDocente,
                    files = archivosListos
                )
            }.onSuccess {
                _dashboardState.update {
                    it.copy(
                        operationInProgress = false,
                        tpEnProceso = null,
                        feedbackMessage = "Trabajo entregado.",
                        feedbackError = false
                    )
                }
            }.onFailure { error ->
                _dashboardState.update {
                    it.copy(
                        operationInProgress = false,
                        tpEnProceso = null,
                        feedbackMessage = error.message ?: "No se pudo entregar el TP.",
                        feedbackError = true
                    )
                }
            }
        }
    }

    fun retirarEntrega(tp: TrabajoPracticoRecord) {
        val alumnoUid = getAuth()?.currentUser?.uid ?: return
        val state = _dashboardState.value
        if (!state.isAlumnoReadOnly || state.isSigningOut || state.tpEnProceso != null) return
        // Withdrawal needs an existing, non-null submission.
        if (state.entregasPropias[tp.id] == null) return
        if (!puedeCambiarEntrega(state, tp.id)) {
            setFeedback("La entrega está cerrada.", isError = true)
            return
        }
        _dashboardState.update { it.copy(tpEnProceso = tp.id) }

        viewModelScope.launch {
            runCatching {
                val courseId = state.pizarraCurso.ifBlank { return@launch }
                eliminarEntregaTrabajoPractico(courseId, tp.materia, tp.tema, tp.lapso, tp.titulo, alumnoUid)
            }.onSuccess {
                _dashboardState.update {
                    it.copy(
                        operationInProgress = false,
                        tpEnProceso = null,
                        feedbackMessage = "Entrega retirada.",
                        feedbackError = false
                    )
                }
            }.onFailure { error ->
                _dashboardState.update {
                    it.copy(
                        operationInProgress = false,
                        tpEnProceso = null,
                        feedbackMessage = error.message ?: "No se pudo retirar la entrega.",
                        feedbackError = true
                    )
                }
            }
        }
    }

    private suspend fun fetchStorageQuota(): StorageQuotaInfo {
        // The callable is invoked in the us-central1 region.
        val functions = Firebase.functions("us-central1")
        val callable = functions.getHttpsCallable("obtenerCuotaStorage")
        @Suppress("UNCHECKED_CAST")
        val data = callable.call().await().data as? Map<String, Any>
            ?: throw IllegalStateException("Respuesta inválida")
        // Missing or mistyped fields fall back to the free plan and zero bytes, so a limit of 0
        // can also mean the limit is unknown.
        return StorageQuotaInfo(
            plan = data["plan"] as? String ?: "gratuito",
            usedBytes = (data["usedBytes"] as? Number)?.toLong() ?: 0L,
            limitBytes = (data["limitBytes"] as? Number)?.toLong() ?: 0L
        )
    }

    fun refreshStorageQuota(delayMillis: Long = 0L) {
        if (getAuth()?.currentUser == null) return
        viewModelScope.launch {
            // An optional wait lets a caller delay the quota refresh, for example so it runs after
            // an upload.
            if (delayMillis > 0) delay(delayMillis)
            runCatching {
                fetchStorageQuota()
            }.onSuccess { quota ->
                _dashboardState.update { it.copy(storageQuota = quota, storageError = false) }
            }.onFailure {
                // On failure the last known quota is kept and only the error flag is raised.
                _dashboardState.update { it.copy(storageError = true) }
            }
        }
    }

    fun deleteSubjectDocument(doc: DocumentoAsignaturaRecord) {
        val state = _dashboardState.value
        // Only the owner, outside read-only mode, may delete a subject document.
        if (state.isAlumnoReadOnly || doc.ownerUid != state.uid) return
        viewModelScope.launch {
            runCatching { eliminarDocumentoAsignatura(doc.id) }
                .onSuccess {
                    _dashboardState.update { it.copy(cloudFeedback = "Documento borrado.") }
                }
                .onFailure { error ->
                    _dashboardState.update { it.copy(cloudFeedback = error.message ?: "No se pudo borrar el documento.") }
                }
        }
    }

    internal fun updateSubscriptionState(info: SuscripcionStateInfo) {
        _dashboardState.update { it.copy(subscriptionState = info) }
    }

}
