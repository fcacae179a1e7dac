package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainScreenViewModel : ViewModel() {
    private val _dashboardState = MutableStateFlow(XqDashboardState())
    private var directMessageJob: Job? = null
    private var directMessageDraft: List<String>? = null
    private var directMessageRequestId: String? = null

    // Publicación en pizarra (docentes) vía publicarMensajeCurso. Con publicarEnMillis la publicación
    // queda programada para esa fecha.
    fun publishCourseMessage(titulo: String, cuerpo: String, curso: CursoDestinoOption, publicarEnMillis: Long?, onSuccess: () -> Unit) {
        val state = _dashboardState.value
        if (state.isAlumnoReadOnly) { setFeedback("La publicación en la pizarra está habilitada para docentes.", isError = true); return }
        if (!state.isLoggedIn || state.isPublishingMessage) return
        val cleanTitulo = titulo.trim()
        val cleanCuerpo = cuerpo.trim()
        if (cleanTitulo.isBlank() || cleanCuerpo.isBlank()) { setFeedback("Completa el título y el mensaje.", isError = true); return }
        if (publicarEnMillis != null && !fechaProgramadaValida(publicarEnMillis)) {
            setFeedback("La fecha de publicación programada debe ser futura.", isError = true); return
        }
        // The target course must still be the pizarra on screen, so a stale form cannot publish
        // elsewhere.
        if (state.activeSection != DashboardSection.PIZARRA || cursoParaPizarra(state) != curso) {
            setFeedback("Volvé a abrir la pizarra del curso para publicar.", isError = true); return
        }
        val uid = state.uid
        viewModelScope.launch {
            _dashboardState.update { it.copy(isPublishingMessage = true) }
            try {
                val data = hashMapOf(
                    "publicarEn" to publicarEnMillis,
                    "titulo" to cleanTitulo,
                    "cuerpo" to cleanCuerpo,
                    "cursos" to listOf(hashMapOf("institucion" to curso.institucion, "turno" to curso.turno, "division" to curso.division))
                )
                val result = Firebase.functions("us-central1").getHttpsCallable("publicarMensajeCurso").call(data).await()
                val map = result.data as? Map<*, *>
                // The user may change while the call is in flight; results for a previous uid are
                // dropped so feedback and refresh never land on another account.
                if (_dashboardState.value.uid != uid) return@launch
                // A scheduled post is reported under "programados" and an immediate one under
                // "publicados"; an empty or missing list means nothing was accepted, and only the
                // first error text is shown.
                val aceptados = (map?.get(if (publicarEnMillis != null) "programados" else "publicados") as? List<*>).orEmpty()
                val rechazo = ((map?.get("errores") as? List<*>)?.firstOrNull() as? Map<*, *>)?.get("error") as? String
                if (aceptados.isEmpty()) {
                    setFeedback(rechazo ?: "No se pudo publicar en la pizarra.", isError = true)
                } else {
                    setFeedback(
                        if (publicarEnMillis == null) "Publicación agregada a la pizarra."
                        else "Se programó para el ${formatFechaHora(publicarEnMillis)}.",
                        isError = false
                    )
                    val current = _dashboardState.value
                    // Re-checked after the await because the user may have navigated away; reload
                    // only the pizarra still open.
                    if (current.activeSection == DashboardSection.PIZARRA && cursoParaPizarra(current) == curso) {
                        loadPizarra(curso)
                    }
                    onSuccess()
                }
            } catch (error: Exception) {
                if (_dashboardState.value.uid == uid) setFeedback(error.message ?: "No se pudo publicar en la pizarra.", isError = true)
            } finally {
                // Clears the busy flag only for the same uid, leaving a newer session's state
                // untouched.
                _dashboardState.update { if (it.uid == uid) it.copy(isPublishingMessage = false) else it }
            }
        }
    }

    fun deleteCourseMessage(mensajeId: String) {
        val state = _dashboardState.value
        if (state.isAlumnoReadOnly || !state.isLoggedIn) return
        viewModelScope.launch {
            deleteCourseMessageAction(mensajeId, this@MainScreenViewModel, state)
        }
    }

    fun sendDirectMessage(email: String, titulo: String, cuerpo: String, onSuccess: () -> Unit) {
        val state = _dashboardState.value
        if (!state.isLoggedIn || state.isSendingDirectMessage) return
        // Locale.ROOT keeps lowercasing locale-independent, so the same address always yields the
        // same draft key.
        val cleanEmail = email.trim().lowercase(Locale.ROOT)
        val cleanTitulo = titulo.trim()
        val cleanCuerpo = cuerpo.trim()
        if (cleanEmail.length > 320 || !Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(cleanEmail)) {
            setFeedback("Ingresá un correo electrónico válido.", isError = true); return
        }
        if (cleanTitulo.isEmpty() || cleanTitulo.length > 150 || cleanCuerpo.isEmpty() || cleanCuerpo.length > 2000) {
            setFeedback("Escribí un asunto de hasta 150 caracteres y un mensaje de hasta 2000.", isError = true); return
        }
        // El mismo borrador reutiliza el requestId; uno nuevo solo si cambia el contenido.
        val draft = listOf(cleanEmail, cleanTitulo, cleanCuerpo)
        if (directMessageDraft != draft) {
            directMessageDraft = draft
            directMessageRequestId = UUID.randomUUID().toString()
        }
        val requestId = directMessageRequestId ?: error("Required value was null.")
        // Set synchronously before launching, so a second tap returns at the
        // isSendingDirectMessage check.
        _dashboardState.update { it.copy(isSendingDirectMessage = true) }
        directMessageJob = viewModelScope.launch {
            sendDirectMessageAction(cleanEmail, cleanTitulo, cleanCuerpo, requestId, this@MainScreenViewModel, onSuccess, state)
        }
    }

    /**
     * One entry per teacher uid; the name from the first matching pizarra wins.
     */
    fun docentesHabilitados(): List<Pair<String, String>> =
        _dashboardState.value.pizarrasAlumno
            .filter { it.puedeEscribir && it.docenteUid.isNotEmpty() }
            .distinctBy { it.docenteUid }
            .map { it.docenteUid to it.docenteNombre }

}
