package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.DataRepository
import com.valdaro.xq.data.DefaultDataRepository
import com.valdaro.xq.data.EvaluacionNota
import com.valdaro.xq.data.InstitucionRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel : ViewModel() {

    private val dataRepository: DataRepository = DefaultDataRepository()

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    // ── Data cache ──────────────────────────────────────────────────────────────
    private var allInstituciones: List<InstitucionRecord> = emptyList()
    private var allAlumnos: List<AlumnoRecord> = emptyList()

    /**
     * Elimina un evaluativo del grupo activo: le quita la nota a todos los alumnos que la
     * tengan. Solo actúa si el usuario tiene permiso de carga de notas.
     */
    fun eliminarEvaluativo(id: String) {
        if (!puedeCargarNotas(_dashboardState.value)) return
        val alumnosConNota = alumnosDelCursoActivo().filter { it.evaluaciones.containsKey(id) }
        // When no student has that evaluation, nothing changes and no feedback is shown.
        if (alumnosConNota.isEmpty()) return
        // The title comes from the first affected student's note and is used only in the message.
        val titulo = alumnosConNota.first().evaluaciones[id]?.titulo ?: "el evaluativo"
        val cambios = alumnosConNota.map { it to null }
        aplicarEvaluaciones(id, cambios) { ok ->
            if (ok) setFeedback("Se eliminó \"$titulo\" con sus notas.", false)
            else setFeedback("No se pudo eliminar el evaluativo. Revisá tu conexión e intentá nuevamente.", true)
        }
    }

    /**
     * NÚCLEO del registro de notas. Cada cambio es un `alumno → EvaluacionNota?`
     * (null = eliminar esa nota). Aplica el cambio en la caché (optimista), y si la
     * operación remota falla, RESTAURA la caché a su estado previo de esos mismos
     * alumnos (por id) para que la UI no muestre un dato que no llegó a persistirse.
     */
    private fun aplicarEvaluaciones(
        evaluacionId: String,
        cambios: List<Pair<AlumnoRecord, EvaluacionNota?>>,
        alTerminar: (Boolean) -> Unit
    ) {
        // If a student appears twice in cambios, the last entry wins. A null value means the note
        // is removed rather than stored.
        val cambioPorId = cambios.associate { it.first.id to it.second }
        // Snapshot previo de SOLO los alumnos que vamos a tocar (para rollback fiel).
        val previaPorId = allAlumnos.filter { cambioPorId.containsKey(it.id) }
            .associate { it.id to it.evaluaciones }

        // Cache optimista.
        allAlumnos = allAlumnos.map { a ->
            if (!cambioPorId.containsKey(a.id)) return@map a
            // A non-null change adds or replaces the note under evaluacionId. A null change
            // removes that key.
            val mapa = cambioPorId[a.id]
                ?.let { a.evaluaciones + (evaluacionId to it) }
                ?: (a.evaluaciones - evaluacionId)
            a.copy(evaluaciones = mapa)
        }
        refrescarGrupoActivo()

        val ctx = _dashboardState.value.uid
        viewModelScope.launch {
            val okRemoto = dataRepository.saveEvaluaciones(ctx, evaluacionId, cambios)
            // The uid is compared with the one captured before launch. If the session changed
            // meanwhile, the new state is left as is, with no rollback and no call to alTerminar.
            if (_dashboardState.value.uid != ctx) return@launch   // sesión cambió → no tocar el estado nuevo
            if (!okRemoto) {
                // Rollback fiel: restauramos las evaluaciones previas de cada alumno afectado.
                allAlumnos = allAlumnos.map { a ->
                    val previa = previaPorId[a.id] ?: return@map a
                    a.copy(evaluaciones = previa)
                }
                refrescarGrupoActivo()
            }
            alTerminar(okRemoto)
        }
    }

    /**
     * Genera el token de integridad del curso activo y lo registra como la planilla
     * oficial descargada, requerida para poder cargar la asistencia.
     */
    fun downloadOfficialCourseSheet() {
        val s = _dashboardState.value
        val token = dataRepository.generateCourseIntegrityToken(s.activeInstitucion, s.activeCurso, s.activeMateria, s.alumnos)
        val autorId = s.activeCurso + " — " + s.activeMateria

        _dashboardState.update { it.copy(
            downloadedCourseToken = token,
            lastDownloadedCourse = autorId,
            saveSuccess = "Planilla oficial del curso descargada (Código de Integridad: $token). Solo esta planilla podrá utilizarse para cargar la asistencia del curso.",
            feedbackIsError = false
        )}
    }

    /**
     * Carga la planilla oficial descargada para el curso activo y actualiza las asistencias.
     * Exige que la planilla posea el token correspondiente al curso que se está visualizando.
     */
    fun importCourseAttendanceSheet(providedToken: String, updatedPercentForAll: Int? = null) {
        val s = _dashboardState.value
        val expectedToken = dataRepository.generateCourseIntegrityToken(s.activeInstitucion, s.activeCurso, s.activeMateria, s.alumnos)

        // Without a prior download there is nothing to compare against, so the import stops here.
        if (s.downloadedCourseToken == null) {
            setFeedback("Carga bloqueada: Primero debes descargar la planilla oficial con los datos del curso actual antes de poder cargar asistencias.", true)
            return
        }

        // The input is trimmed and uppercased so stray spaces or letter case don't cause a
        // mismatch.
        val cleanInputToken = providedToken.trim().uppercase()
        // Both the typed token and the one stored at download must equal a token recomputed now. A
        // course switch or a roster change after the download therefore blocks the import.
        if (cleanInputToken != expectedToken || s.downloadedCourseToken != expectedToken) {
            setFeedback("La planilla seleccionada no coincide con los datos actuales del curso (${s.activeCurso} — ${s.activeMateria}) o su nómina fue modificada.", true)
            return
        }

        // Actualizamos a todos los alumnos con un updated asistencia y marcando presencia normal "P"
        val newUpdates = s.alumnos.map { a ->
            a.copy(
                asistencia = "P",
                asisTot = updatedPercentForAll?.coerceIn(0, 100) ?: a.asisTot
            )
        }

        // The percentage is already clamped here, so for example 130 is stored as 100. A null
        // percentage keeps each student's own asisTot.
        val updatesById = newUpdates.associateBy { it.id }
        // Only students present in the active list are replaced by id. Everyone else in the cache
        // keeps their record.
        allAlumnos = allAlumnos.map { updatesById[it.id] ?: it }

        _dashboardState.update { it.copy(
            alumnos = newUpdates,
            stats = recalcStats(newUpdates),
            saveSuccess = "Se actualizó la asistencia de ${newUpdates.size} alumnos desde la planilla del curso.",
            feedbackIsError = false
        )}

        viewModelScope.launch {
            // The snapshot taken before the state update is passed as context.
            persistCourseAttendance(newUpdates, updatedPercentForAll, ctx = s)
        }
    }

    // ── Gestión de Instituciones ───────────────────────────────────────────────

    /**
     * Crea una escuela nueva, la agrega a la caché y la selecciona como activa, y la
     * persiste para el usuario actual.
     */
    fun addInstitucion(nombre: String, nivel: String) {
        val nombreInst = nombre.trim().uppercase()
        if (nombreInst.isEmpty()) return
        val nivelInst = nivel.trim().ifEmpty { "Secundario - Común" }
        // Adding the current millis lets two schools with the same name get different ids.
        val inst = InstitucionRecord(
            id = "inst-${DefaultDataRepository.makeSlug(nombreInst)}-${System.currentTimeMillis()}",
            nombre = nombreInst,
            nivel = nivelInst
        )
        val currentProfile = _dashboardState.value
        val uid = currentProfile.uid

        // Caché optimista
        val baseInsts = if (allInstituciones.isEmpty()) _dashboardState.value.instituciones else allInstituciones
        allInstituciones = baseInsts + inst

        // Actualizar UI instantáneamente mostrando la nueva escuela
        _dashboardState.update { state ->
            val allInsts = dedupeInstituciones(allInstituciones)
            // The active school is matched by the "nivel - nombre" text, the same format
            // selectInstitucion builds.
            applyCascadeAndFilter(state.copy(
                instituciones = allInsts,
                activeInstitucion = "${inst.nivel} - ${inst.nombre}"
            ))
        }

        // Persistencia remota
        viewModelScope.launch {
            dataRepository.saveInstitucion(uid, inst)
        }
    }

    /** Cambia la escuela activa y vuelve a aplicar la cascada de filtros. */
    fun selectInstitucion(inst: InstitucionRecord) {
        _dashboardState.update { applyCascadeAndFilter(it.copy(
            activeInstitucion = "${inst.nivel} - ${inst.nombre}"
        )) }
    }

}
