package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.AsignaturaRecord
import com.valdaro.xq.data.DataRepository
import com.valdaro.xq.data.DefaultDataRepository
import com.valdaro.xq.data.DivisionRecord
import com.valdaro.xq.data.InstitucionRecord
import com.valdaro.xq.data.TurnoRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel : ViewModel() {
    val dataRepository: DataRepository = DefaultDataRepository()
    private val _dashboardState = MutableStateFlow(XqDashboardState())

    private var allTurnos:       MutableList<TurnoRecord>       = mutableListOf()
    private var allDivisiones:   MutableList<DivisionRecord>    = mutableListOf()
    private var allAsignaturas:  MutableList<AsignaturaRecord>  = mutableListOf()
    private var allAlumnos:      List<AlumnoRecord>             = emptyList()
    private var allInstituciones: List<InstitucionRecord>       = emptyList()
    // ── SELECCIÓN DE ASIGNATURA / GRUPO ─────────────────────────────────────
    // Click → actualiza dashboard + recupera/crea la asignatura asociada.
    // Si la asignatura ya existe → selecciona sin guardar duplicados.
    // Si la asignatura es nueva → crea el registro y lo guarda en el repositorio.
    fun selectOrAddAsignatura(asignatura: String) {

        // Names are stored trimmed and upper-cased, so " lengua" and "LENGUA" are the same
        // asignatura.
        val materiaNorm = asignatura.trim().uppercase()
        if (materiaNorm.isBlank()) return

        val state = _dashboardState.value

        // ── GUARDIÁN: modo alumno (solo lectura) → solo selecciona una materia existente ──
        if (state.isAlumnoReadOnly) {
            // In read-only mode an unknown name leaves the state unchanged and nothing is created
            // or saved.
            val found = state.asignaturas
                .firstOrNull { it.equals(materiaNorm, ignoreCase = true) } ?: return
            _dashboardState.update {
                withFilteredGroup(it.copy(
                    activeMateria = found,
                ))
            }
            return
        }

        // 1️⃣ Buscar si ya existe una asignatura con ese nombre para el contexto activo
        val currentInst = state.activeInstitucion
        val currentTurno = state.activeTurno
        val currentDiv = state.activeDivision

        val existingAsig = asignaturaActiva(state, materiaNorm)

        var newRecord: AsignaturaRecord? = null
        if (existingAsig == null) {
            // Recuperar alumnos vinculados si ya existen
            val vinculados = alumnosDelGrupo(currentInst, currentTurno, currentDiv, materiaNorm, state.instituciones)

            // When students for this group already exist, the record is rebuilt from them instead
            // of starting empty.
            val added = if (vinculados.isNotEmpty()) {
                asignaturaRecuperada(state, materiaNorm, vinculados)
            } else {
                AsignaturaRecord(
                    id = "asig-${DefaultDataRepository.makeSlug(materiaNorm)}-${System.currentTimeMillis()}",
                    nombre = materiaNorm,
                    institucion = currentInst,
                    turno = currentTurno,
                    division = currentDiv
                )
            }
            allAsignaturas.add(added)
            newRecord = added
        }

        _dashboardState.update {
            // The chosen name is appended if the filter would not list it, so it stays visible.
            val updatedFiltered = filteredAsignaturasFor(it).let { list ->
                if (list.any { a -> a.equals(materiaNorm, ignoreCase = true) }) list else list + materiaNorm
            }
            withFilteredGroup(
                it.copy(
                    activeMateria = existingAsig?.nombre ?: materiaNorm,
                    asignaturas = updatedFiltered
                )
            )
        }

        // Saving runs only for a newly created record, using the uid from the snapshot taken at
        // entry.
        newRecord?.let { rec ->
            viewModelScope.launch { dataRepository.saveAsignatura(state.uid, rec) }
        }
    }

    // ── REFRESH desde Firestore ──────────────────────────────────────────────
    // Purga alumnos de prueba heredados y recarga jerarquía, alumnos y estadísticas.
    private fun refreshFromFirestore(uid: String) {
        viewModelScope.launch {
            dataRepository.purgeLegacyDummyStudents(uid)
            val hData   = dataRepository.fetchHierarchyData(uid)
            val freshStudents = dataRepository.fetchStudentsWithPipeline(uid)
            val stats   = dataRepository.fetchCourseStatsWithPipeline(uid)

            // The fetches above suspend, so the user or mode may have changed meanwhile; this
            // check keeps a stale result for another uid, or for read-only mode, from overwriting
            // the state.
            if (_dashboardState.value.uid == uid && !_dashboardState.value.isAlumnoReadOnly) {
                // Conservar los registros locales que tienen espacioId
                allTurnos       = (hData.turnos      + allTurnos.filter      { it.espacioId != null }).toMutableList()
                allDivisiones   = (hData.divisiones  + allDivisiones.filter  { it.espacioId != null }).toMutableList()
                allAsignaturas  = (hData.asignaturas + allAsignaturas.filter { it.espacioId != null }).toMutableList()
                val keptStudents = allAlumnos.filter { it.espacioId != null }
                allAlumnos = sortAlumnosByApellido(freshStudents + keptStudents)

                // Instituciones desde los datos de jerarquía
                if (hData.instituciones.isNotEmpty()) {
                    // An empty fetch keeps the previous list rather than clearing it.
                    allInstituciones = hData.instituciones + allInstituciones.filter      { it.espacioId != null }
                }

                _dashboardState.update { state ->
                    // Sin instituciones cargadas preservamos lo del state como default
                    val effectiveInst = if (allInstituciones.isNotEmpty()) {
                        dedupeInstituciones(allInstituciones)
                    } else {
                        state.instituciones
                    }

                    // Only the placeholder label is replaced. Because the list is deduplicated,
                    // its first entry is one with an espacioId whenever any has one.
                    val resolvedInst = if (effectiveInst.isNotEmpty() && state.activeInstitucion.equals("Sin instituci\u00f3n seleccionada", ignoreCase = true)) {
                        val top = effectiveInst.first()
                        "${top.nivel} - ${top.nombre}"
                    } else {
                        state.activeInstitucion
                    }

                    val cascaded = applyCascadeAndFilter(state.copy(
                        instituciones              = effectiveInst,
                        activeInstitucion          = resolvedInst
                    ))

                    // ── Stats con los contadores de los alumnos ya filtrados ──
                    val liveStats = stats.copy(
                        totalAlumnos = cascaded.alumnos.size,
                        alumnosConDni = cascaded.alumnos.count { it.dni != "S/D" },
                        alumnosPendientesDni = cascaded.alumnos.count { it.dni == "S/D" }
                    )

                    cascaded.copy(courseStats = liveStats)
                }

                // Iniciar la sincronización compartida si el usuario autenticado coincide
                val authUser = auth?.currentUser?.uid
                // Shared sync starts only when the signed-in user owns the loaded data.
                if (authUser == uid) {
                    startSharedSync(uid)
                }
            }
        }
    }

    private fun instLabelOf(inst: InstitucionRecord): String = "${inst.nivel} - ${inst.nombre}"

    // Una institución por etiqueta "nivel - nombre" (sin distinguir mayúsculas),
    // priorizando las que tienen espacioId
    private fun dedupeInstituciones(list: List<InstitucionRecord>): List<InstitucionRecord> =
        list.sortedBy { it.espacioId == null }
            .distinctBy { instLabelOf(it).trim().uppercase() }

    private fun activeGroupEspacio(state: XqDashboardState): String? =
        asignaturaActiva(state)?.espacioId

    // Asignatura del contexto activo con ese nombre; prefiere la que tiene espacioId
    private fun asignaturaActiva(state: XqDashboardState, materia: String = state.activeMateria): AsignaturaRecord? =
        allAsignaturas
            .filter {
                it.nombre.equals(materia, ignoreCase = true) &&
                    belongsToDivision(
                        it.institucion, it.turno, it.division, null,
                        state.activeInstitucion, state.activeTurno, state.activeDivision, state.instituciones
                    )
            }
            .minByOrNull { if (it.espacioId == null) 1 else 0 }
}
