package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.DataRepository
import com.valdaro.xq.data.DefaultDataRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class MainScreenViewModel(private val dataRepository: DataRepository) : ViewModel() {
    private val _dashboardState = MutableStateFlow(XqDashboardState())
    private var allAlumnos: List<AlumnoRecord> = emptyList()

    fun addAlumno(rawDni: String, rawNombre: String): Boolean {
        val nombre = rawNombre.trim().uppercase()
        if (nombre.isEmpty()) {
            setFeedback("Ingresa el apellido y nombre del alumno.", isError = true)
            return false
        }
        val existentes = _dashboardState.value.alumnos

        val dniInput = rawDni.trim()
        val dni: String
        val dniEsAusente: Boolean

        if (dniInput.isNotEmpty()) {
            dni = DefaultDataRepository.normalizeDni(dniInput)
            if (dni == "S/D") {
                setFeedback("Si ingresas un DNI debe tener entre 7 y 9 dígitos numéricos, o déjalo vacío si aún no dispones del dato.", isError = true)
                return false
            }
            // Both sides are normalized so that differently formatted inputs of the same DNI
            // collide. Only the list currently in state is checked, which may be search-filtered.
            val duplicado = existentes.firstOrNull {
                DefaultDataRepository.normalizeDni(it.dni) == dni
            }
            if (duplicado != null) {
                setFeedback("Ya existe un alumno con el DNI $dni (${duplicado.nombre}).", isError = true)
                return false
            }
            dniEsAusente = false
        } else {
            dni = "S/D"
            dniEsAusente = true
            // Without a DNI, a case-insensitive name match is the only duplicate check.
            val mismoNombre = existentes.firstOrNull { it.nombre.equals(nombre, ignoreCase = true) }
            if (mismoNombre != null) {
                setFeedback(
                    "El alumno \"$nombre\" ya figura en el padrón del curso.",
                    isError = true
                )
                return false
            }
        }

        val currentState = _dashboardState.value
        // The group slug is capped at 36 characters before the suffix is added.
        val base = DefaultDataRepository.makeSlug(
            "${currentState.activeInstitucion}-" +
                "${currentState.activeTurno}-" +
                "${currentState.activeDivision}-" +
                currentState.activeMateria
        ).take(36)
        // A DNI gives a repeatable id. Without one, the current time in milliseconds keeps ids for
        // the same name distinct.
        val id = if (!dniEsAusente) {
            "$base-dni-$dni"
        } else {
            "$base-${DefaultDataRepository.makeSlug(nombre)}-${System.currentTimeMillis()}"
        }
        val newAlumno = AlumnoRecord(
            id = id,
            dni = dni,
            nombre = nombre,
            institucion = currentState.activeInstitucion,
            turno = currentState.activeTurno,
            division = currentState.activeDivision,
            curso = currentState.activeCurso,
            materia = currentState.activeMateria,
            espacioId = activeGroupEspacio(currentState)
        )
        // Re-sorting after the insert keeps numerosDeOrden in surname order.
        allAlumnos = sortAlumnosByApellido(allAlumnos + newAlumno)
        val filteredStudents = filterByActiveGroup(allAlumnos, currentState)
        _dashboardState.update { it.copy(
            alumnos = filteredStudents,
            stats = recalcStats(filteredStudents),
            feedbackMessage = if (!dniEsAusente) {
                "Alumno \"$nombre\" registrado con DNI único $dni."
            } else {
                "Alumno \"$nombre\" registrado sin DNI (S/D). Podés completarlo en Gestión de alumnos de la web."
            },
            feedbackIsError = false,
            studentsStatusMessage = "${filteredStudents.size} alumnos en este grupo"
        ) }

        val uid = currentState.uid
        // The local list is updated first and is not reverted here if createAlumno fails.
        viewModelScope.launch {
            dataRepository.createAlumno(uid, newAlumno)
        }
        return true
    }

    fun updateGrade(alumnoId: String, fieldKey: String, newValue: String) {
        // Un valor vacío se guarda como "S/C".
        val submitted = newValue.trim().ifEmpty { "S/C" }

        val currentState = _dashboardState.value
        var updatedAlumno: AlumnoRecord? = null
        // A field key other than "definitiva" makes this `return` exit updateGrade itself, so
        // neither the list nor the repository is touched.
        val updatedList = currentState.alumnos.map { alumno ->
            if (alumno.id != alumnoId) return@map alumno
            when (fieldKey) {
                "definitiva" -> alumno.copy(definitiva = submitted).also { updatedAlumno = it }
                else -> return // Solo la nota definitiva se edita desde aquí.
            }
        }
        // The edit is found in the visible list and then copied into allAlumnos by id, so later
        // regrouping keeps the new grade.
        allAlumnos = allAlumnos.map { if (it.id == alumnoId) updatedAlumno ?: it else it }
        _dashboardState.update { it.copy(alumnos = updatedList) }

        val alumnoToPersist = updatedAlumno
        val uid = currentState.uid
        if (alumnoToPersist != null) {
            viewModelScope.launch {
                dataRepository.updateAlumno(uid, alumnoToPersist, mapOf(fieldKey to submitted))
            }
        }
    }

    fun saveDailyAttendance(dateKey: String, displayDate: String, marksByAlumnoId: Map<String, String>) {
        val normalizedDateKey = dateKey.trim()
        // An invalid date or an empty mark map returns silently, with no feedback message.
        if (!normalizedDateKey.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) || marksByAlumnoId.isEmpty()) return

        val marcados = mutableListOf<AlumnoRecord>()
        // Marks are matched across every loaded student, not just the active group. Unknown ids
        // and statuses other than P, A or AJ leave the student unchanged.
        val updatedList = allAlumnos.map { alumno ->
            val status = marksByAlumnoId[alumno.id]
                ?.trim()
                ?.uppercase()
                ?.takeIf { it in setOf("P", "A", "AJ") }
                ?: return@map alumno

            // Se registra la marca del día y se recalcula el porcentaje de presentes.
            val nextByDate = alumno.asistenciaPorFecha.toMutableMap().apply {
                set(normalizedDateKey, status)
            }
            // Keys are checked as yyyy-MM-dd, so the largest string is also the latest date.
            val latestDate = nextByDate.keys.maxOrNull() ?: normalizedDateKey
            val latestStatus = nextByDate[latestDate] ?: status
            // The map always holds at least the mark just set, so this floor only rules out
            // division by zero.
            val total = nextByDate.size.coerceAtLeast(1)
            val presentes = nextByDate.values.count { it == "P" }
            // For example, 2 "P" out of 3 dated marks gives 66.67, stored as 67. "A" and "AJ" both
            // count as not present.
            val notaPresentismo = (presentes * 100.0 / total).roundToInt().coerceIn(0, 100)
            alumno.copy(
                asistenciaPorFecha = nextByDate,
                ultimaAsistencia = latestStatus,
                asistenciaPct = notaPresentismo
            ).also { marcados.add(it) }
        }
        allAlumnos = updatedList
        val currentState = _dashboardState.value
        val filteredStudents = filterByActiveGroup(allAlumnos, currentState)
        _dashboardState.update { it.copy(
            alumnos = filteredStudents,
            stats = recalcStats(filteredStudents),
            feedbackMessage = "Asistencia del $displayDate guardada para ${marcados.size} alumno(s).",
            feedbackIsError = false,
            studentsStatusMessage = "${filteredStudents.size} alumnos en este grupo"
        ) }

        val uid = currentState.uid
        viewModelScope.launch {
            marcados.forEach { alumno ->
                dataRepository.updateAlumno(
                    uid,
                    alumno,
                    mapOf("asistenciaPorFecha.$normalizedDateKey" to alumno.asistenciaPorFecha.getValue(normalizedDateKey))
                )
            }
        }
    }

    /** Alumnos del grupo activo. */
    fun alumnosDelCursoActivo(): List<AlumnoRecord> =
        filterByActiveGroup(allAlumnos, _dashboardState.value)

    /**
     * Número de orden (desde 1) de cada alumno del grupo activo, calculado sin aplicar
     * el filtro de búsqueda.
     */
    fun numerosDeOrden(): Map<String, Int> =
        alumnosDelCursoActivo().mapIndexed { i, a -> a.id to (i + 1) }.toMap()

    /** Períodos lectivos usados por los alumnos. */
    fun periodosLectivosUsados(): List<String> = periodosUsados(allAlumnos)

    /** Evaluativos del curso activo. */
    fun evaluativosDelCurso(): List<EvaluativoResumen> = evaluativosDe(alumnosDelCursoActivo())

    /**
     * Aplica en memoria las notas de una planilla de corrección de TP ya cargada y
     * refresca el grupo activo.
     */
    internal fun aplicarNotaCorreccionTp(uid: String, planilla: PlanillaCorreccionTp) {
        val state = _dashboardState.value
        // Sheets for another user, or any sheet while in student read-only mode, are ignored.
        if (state.uid != uid || state.isAlumnoReadOnly) return
        if (planilla.estado != "cargada" || planilla.evaluativoId.isBlank()) return

        // Evaluación de cada fila, por (alumnoId, espacioId).
        val notaPorAlumno = planilla.filas.associate { (it.registroId to it.espacioId) to it.evaluacion }
        if (notaPorAlumno.isEmpty()) return
        val layerId = planilla.evaluativoId

        val actualizados = allAlumnos.map { a ->
            val nota = notaPorAlumno[a.id to a.espacioId] ?: return@map a
            // An existing evaluation under the same evaluativoId is overwritten.
            a.copy(evaluaciones = a.evaluaciones + (layerId to nota))
        }
        allAlumnos = actualizados
        refrescarGrupoActivo()
    }

    /** Reaplica el grupo activo y la búsqueda sin tocar los datos fuente. */
    private fun refrescarGrupoActivo() {
        val currentState = _dashboardState.value
        val query = currentState.searchQuery.trim()
        // Names match case-insensitively, while the DNI match is a plain substring check.
        val filtrados = filterByActiveGroup(allAlumnos, currentState)
            .filter { alumno ->
                query.isEmpty() ||
                    alumno.nombre.contains(query, ignoreCase = true) ||
                    alumno.dni.contains(query)
            }
        _dashboardState.update { it.copy(
            alumnos = filtrados,
            stats = recalcStats(filtrados)
        ) }
    }

    private fun puedeCargarNotas(state: XqDashboardState): Boolean {
        if (state.isAlumnoReadOnly) return false
        // Read-only mode is refused silently, and only an expired subscription shows a message.
        if (!state.suscripcion.accesoEscritura) {
            setFeedback("Tu período de prueba terminó: activá la suscripción para cargar notas.", isError = true)
            return false
        }
        return true
    }

}
