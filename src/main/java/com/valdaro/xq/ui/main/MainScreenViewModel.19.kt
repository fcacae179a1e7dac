package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.AsignaturaRecord
import com.valdaro.xq.data.DataRepository
import com.valdaro.xq.data.DivisionRecord
import com.valdaro.xq.data.InstitucionRecord
import com.valdaro.xq.data.ShareBundle
import com.valdaro.xq.data.SharingRepository
import com.valdaro.xq.data.TurnoRecord
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel : ViewModel() {
    private val dataRepository = DataRepository()
    private val sharingRepository = SharingRepository()

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    private var allTurnos = listOf<TurnoRecord>()
    private var allDivisiones = listOf<DivisionRecord>()
    private var allAsignaturas = listOf<AsignaturaRecord>()
    private var allAlumnos = listOf<AlumnoRecord>()
    private var allInstituciones = listOf<InstitucionRecord>()

    // Personal records are replaced; records that come from shared spaces (espacioId set) are kept.
    private fun reloadPersonalData(uid: String) {
        viewModelScope.launch {
            val data = dataRepository.fetchHierarchyData(uid)
            val alumnos = dataRepository.fetchStudentsWithPipeline(uid)
            // Old records with espacioId null are dropped and replaced by the fresh fetch. Records
            // that carry an espacioId are kept after it, so a personal reload never erases shared
            // data.
            allTurnos = (data.turnos + allTurnos.filter { it.espacioId != null }).toMutableList()
            allDivisiones = (data.divisiones + allDivisiones.filter { it.espacioId != null }).toMutableList()
            allAsignaturas = (data.asignaturas + allAsignaturas.filter { it.espacioId != null }).toMutableList()
            // Students are merged first and then sorted, so shared and personal ones come out in
            // one surname order.
            allAlumnos = sortAlumnosByApellido(alumnos + allAlumnos.filter { it.espacioId != null })
            allInstituciones = data.instituciones + allInstituciones.filter { it.espacioId != null }
            refreshAfterSharedChange()
        }
    }

    private val espacioJobs = mutableMapOf<String, Job>()

    private var pizarrasAlumnoListener: ListenerRegistration? = null
    private var avisosAlumnoJob: Job? = null
    private var notificacionesJob: Job? = null
    private var espaciosJob: Job? = null
    private var mensajesDirectosListener: ListenerRegistration? = null
    private var documentosListener: ListenerRegistration? = null
    private var trabajosPracticosListener: ListenerRegistration? = null

    private var documentosPropios = listOf<DocumentoAsignaturaRecord>()
    private var trabajosPropios = listOf<TrabajoPracticoRecord>()
    private var firmaEspaciosColegas: String? = null
    private var recursosColegasJob: Job? = null
    private var recursosColegas = listOf<DocumentoAsignaturaRecord>() to listOf<TrabajoPracticoRecord>()

    private fun stopSharedSync() {
        pizarrasAlumnoListener?.remove()
        pizarrasAlumnoListener = null
        avisosAlumnoJob?.cancel()
        avisosAlumnoJob = null
        notificacionesJob?.cancel()
        notificacionesJob = null
        espaciosJob?.cancel()
        espaciosJob = null
        mensajesDirectosListener?.remove()
        mensajesDirectosListener = null
        documentosListener?.remove()
        documentosListener = null
        trabajosPracticosListener?.remove()
        trabajosPracticosListener = null
        recursosColegasJob?.cancel()
        recursosColegasJob = null
        documentosPropios = emptyList()
        trabajosPropios = emptyList()
        recursosColegas = emptyList<DocumentoAsignaturaRecord>() to emptyList()
        firmaEspaciosColegas = null
        // Clearing the map lets subscribeEspacio start these spaces again later.
        espacioJobs.values.forEach { it.cancel() }
        espacioJobs.clear()
    }

    private fun subscribeEspacio(espacioId: String) {
        // Only one collector runs per space, so repeat calls for the same id do nothing.
        if (espacioJobs.containsKey(espacioId)) return
        espacioJobs[espacioId] = viewModelScope.launch {
            sharingRepository.observeEspacio(espacioId)
                .catch {
                    // If a space's stream fails, its job entry and all its records are dropped. A
                    // later subscribeEspacio call can then start it again.
                    removeEspacioData(espacioId)
                }
                .collect { bundle ->
                    applyEspacioData(espacioId, bundle)
                }
        }
    }

    // Replaces every record of the given space with the bundle's records.
    private fun applyEspacioData(espacioId: String, bundle: ShareBundle) {
        allInstituciones = allInstituciones.filterNot { it.espacioId == espacioId } + bundle.instituciones
        allTurnos = (allTurnos.filterNot { it.espacioId == espacioId } + bundle.turnos).toMutableList()
        allDivisiones = (allDivisiones.filterNot { it.espacioId == espacioId } + bundle.divisiones).toMutableList()
        allAsignaturas = (allAsignaturas.filterNot { it.espacioId == espacioId } + bundle.asignaturas).toMutableList()
        allAlumnos = sortAlumnosByApellido(allAlumnos.filterNot { it.espacioId == espacioId } + bundle.alumnos)

        refreshAfterSharedChange()
    }

    private fun removeEspacioData(espacioId: String) {
        espacioJobs.remove(espacioId)
        // An empty bundle removes every record tagged with this espacioId, because the filters in
        // applyEspacioData add nothing back.
        applyEspacioData(espacioId, ShareBundle())
    }

    private fun refreshAfterSharedChange(activeInstitucion: String? = null) {
        _dashboardState.update { current ->
            val instituciones = dedupeInstituciones(allInstituciones).ifEmpty { current.instituciones }
            // An explicit institution always wins. Otherwise only the placeholder "Sin institución
            // seleccionada" gets replaced, by the first institution. A real selection is never
            // overwritten.
            val active = activeInstitucion
                ?: if (
                    instituciones.isNotEmpty() &&
                    current.activeInstitucion.equals("Sin institución seleccionada", ignoreCase = true)
                ) {
                    instLabelOf(instituciones.first())
                } else {
                    current.activeInstitucion
                }
            applyCascadeAndFilter(
                current.copy(
                    instituciones = instituciones,
                    activeInstitucion = active,
                )
            )
        }
    }

    /**
     * Names are trimmed, blanks are dropped, and duplicates are found case-insensitively with the
     * first spelling kept: [" Ana", "ANA", ""] gives ["Ana"].
     */
    private fun uniqueNames(names: List<String>): List<String> {
        val seen = mutableSetOf<String>()
        return names.map { it.trim() }
            .filter { it.isNotEmpty() }
            .filter { seen.add(it.uppercase()) }
    }

    /**
     * A blank turno is taken from the text after "Turno" in curso: "3° A - Turno Tarde" gives
     * "Tarde". With no match it falls back to "Mañana".
     */
    private fun inferTurno(turno: String, curso: String): String {
        return turno.ifBlank {
            Regex("Turno\\s+(.+)$", RegexOption.IGNORE_CASE)
                .find(curso)
                ?.groupValues
                ?.get(1)
                ?.trim()
                ?: "Mañana"
        }
    }

    /**
     * A blank division is taken from the text before " - Turno": "3° A - Turno Tarde" gives "3°
     * A". With no match it becomes an empty string.
     */
    private fun inferDivision(division: String, curso: String): String {
        return division.ifBlank {
            Regex("^(.+?)\\s+-\\s+Turno", RegexOption.IGNORE_CASE)
                .find(curso)
                ?.groupValues
                ?.get(1)
                ?.trim()
                .orEmpty()
        }
    }

    private fun alumnosDelGrupo(
        inst: String,
        turno: String,
        division: String,
        materia: String,
        insts: List<InstitucionRecord>
    ): List<AlumnoRecord> {
        // The subject is compared trimmed and case-insensitively, so " Física" matches "física".
        return allAlumnos.filter { alumno ->
            alumno.materia.trim().equals(materia.trim(), ignoreCase = true) &&
                belongsToDivision(
                    alumno.institucion, alumno.turno, alumno.division, alumno.curso,
                    inst, turno, division, insts
                )
        }
    }

}
