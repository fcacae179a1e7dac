package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.AsignaturaRecord
import com.valdaro.xq.data.DataRepository
import com.valdaro.xq.data.DefaultDataRepository
import com.valdaro.xq.data.DivisionRecord
import com.valdaro.xq.data.TurnoRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(private val dataRepository: DataRepository) : ViewModel() {

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    // Almacenes en memoria
    private var allTurnos = mutableListOf<TurnoRecord>()
    private var allDivisiones = mutableListOf<DivisionRecord>()
    private var allAsignaturas = mutableListOf<AsignaturaRecord>()
    private var allAlumnos = listOf<AlumnoRecord>()

    // ---- Selectores en cascada ----

    /** Busca o crea un turno en la institución activa; si no existía, lo guarda en el repositorio.
     *  Luego aplica la cascada desde el turno seleccionado. */
    fun selectOrAddTurno(turno: String) {
        val v = turno.trim()
        if (v.isEmpty()) return
        val snapshot = _dashboardState.value
        if (snapshot.isAlumnoReadOnly) return
        val inst = snapshot.activeInstitucion

        var creado: TurnoRecord? = null
        val existente = allTurnos.firstOrNull { belongsToInstitution(it.institucion, inst, snapshot.instituciones) && it.nombre.equals(v, true) }
        if (existente == null) {
            val nuevo = TurnoRecord(
                id = "turno-${DefaultDataRepository.makeSlug(v)}-${System.currentTimeMillis()}",
                nombre = v,
                institucion = inst
            )
            allTurnos.add(nuevo)
            creado = nuevo
        }
        _dashboardState.update {
            val nombreFinal = existente?.nombre ?: v
            applyCascadeFromTurno(
                it.copy(activeTurno = nombreFinal, activeCurso = "${it.activeDivision} - Turno $nombreFinal")
            )
        }
        // Only a newly created turno is saved, with the uid read before the update; the in-memory
        // list and state already include it.
        if (creado != null) viewModelScope.launch { dataRepository.saveTurno(snapshot.uid, creado) }
    }

    /** Busca o crea una división (grado/curso) bajo la ruta institución + turno activos. */
    fun selectOrAddDivision(division: String) {
        val v = division.trim()
        if (v.isEmpty()) return
        val snapshot = _dashboardState.value
        if (snapshot.isAlumnoReadOnly) return
        val inst = snapshot.activeInstitucion
        val turno = snapshot.activeTurno

        var creado: DivisionRecord? = null
        val existente = allDivisiones.firstOrNull { belongsToTurno(it.institucion, it.turno, null, inst, turno, snapshot.instituciones) && it.nombre.equals(v, true) }
        if (existente == null) {
            // The context slug is cut to 28 characters and becomes "ctx" when the slug is empty,
            // which keeps the id short and never leaves a blank segment.
            val ctxSlug = DefaultDataRepository.makeSlug("$inst-$turno").take(28).ifEmpty { "ctx" }
            val nueva = DivisionRecord(
                id = "div-$ctxSlug-${DefaultDataRepository.makeSlug(v)}-${System.currentTimeMillis()}",
                nombre = v,
                institucion = inst,
                turno = turno
            )
            allDivisiones.add(nueva)
            creado = nueva
        }
        _dashboardState.update {
            applyCascadeFromDivision(
                it.copy(activeDivision = existente?.nombre ?: v, activeCurso = "${existente?.nombre ?: v} - Turno ${it.activeTurno}")
            )
        }
        if (creado != null) viewModelScope.launch { dataRepository.saveDivision(snapshot.uid, creado) }
    }

    /** Renombra un grado/curso y actualiza las divisiones, asignaturas y alumnos que dependen de él. */
    fun renameDivision(oldName: String, rawNewName: String) {
        val newName = rawNewName.trim()
        if (newName.isEmpty()) {
            setFeedback("El nombre del grado/curso no puede estar vacío.", isError = true)
            return
        }
        // This comparison is case-sensitive, so renaming "3a" to "3A" still goes ahead.
        if (newName == oldName) return

        val snapshot = _dashboardState.value
        // The old name itself is excluded, so a rename that only changes letter case passes this
        // check.
        if (snapshot.divisiones.any { !it.equals(oldName, true) && it.equals(newName, true) }) {
            setFeedback("Ya existe un grado/curso llamado \"$newName\".", isError = true)
            return
        }

        val inst = snapshot.activeInstitucion
        val turno = snapshot.activeTurno
        val oldNorm = oldName.trim().uppercase()
        val oldCursoNorm = "$oldName - Turno $turno".trim().uppercase()
        val newCurso = "$newName - Turno $turno"

        val divisionesPendientes = mutableListOf<DivisionRecord>()
        allDivisiones.indices.forEach { i ->
            val d = allDivisiones[i]
            val instOk = belongsToTurno(d.institucion, d.turno, null, inst, turno, snapshot.instituciones)
            if (instOk && d.nombre.equals(oldName, true)) {
                // Empty turno or institucion fields are filled with the active ones, so records
                // saved without them are tied to this path from now on.
                val copia = d.copy(nombre = newName, turno = d.turno.ifEmpty { turno }, institucion = d.institucion.ifEmpty { inst })
                allDivisiones[i] = copia
                divisionesPendientes.add(copia)
            }
        }

        val asignaturasPendientes = mutableListOf<AsignaturaRecord>()
        allAsignaturas = allAsignaturas.map { am ->
            val instOk = belongsToDivision(am.institucion, am.turno, am.division, null, inst, turno, oldName, snapshot.instituciones)
            if (instOk) {
                am.copy(division = newName, institucion = am.institucion.ifEmpty { inst }, turno = am.turno.ifEmpty { turno }).also {
                    asignaturasPendientes.add(it)
                }
            } else am
        }.toMutableList()

        val alumnosPendientes = mutableListOf<AlumnoRecord>()
        allAlumnos = allAlumnos.map { al ->
            val instOk = belongsToInstitution(al.institucion, inst, snapshot.instituciones)
            val alTurno = al.turno.trim().uppercase()
            val alCurso = al.curso.trim().uppercase()
            // An alumno with an empty turno is matched by finding "TURNO <turno>" inside its curso
            // text, so records that only carry the combined curso string still follow the rename.
            val turnoOk = if (alTurno.isNotEmpty()) alTurno == turno.trim().uppercase() else alCurso.contains("TURNO ${turno.trim().uppercase()}")
            val alDivision = al.division.trim().uppercase()
            // Without a division field the full curso must equal "<oldName> - Turno <turno>" after
            // trimming and uppercasing; a partial match is not enough.
            val divOk = if (alDivision.isNotEmpty()) alDivision == oldNorm else alCurso == oldCursoNorm
            if (instOk && turnoOk && divOk) {
                al.copy(
                    division = newName,
                    curso = newCurso,
                    institucion = al.institucion.ifEmpty { inst },
                    turno = al.turno.ifEmpty { turno }
                ).also { alumnosPendientes.add(it) }
            } else al
        }

        _dashboardState.update { current ->
            val nuevasDivisiones = current.divisiones.map { if (it.equals(oldName, true)) newName else it }
            val nuevaActiva = if (current.activeDivision.equals(oldName, true)) newName else current.activeDivision
            val nuevoCursoActivo = if (current.activeDivision.equals(oldName, true)) newCurso else current.activeCurso

            withFilteredGroup(
                current.copy(
                    divisiones = nuevasDivisiones,
                    activeDivision = nuevaActiva,
                    activeCurso = nuevoCursoActivo,
                    statusMessage = "Grado/curso \"$oldName\" renombrado a \"$newName\" (${alumnosPendientes.size} alumnos conservados).",
                    isDataUploaded = false
                )
            )
        }

        // Saves run in order (divisions, then asignaturas, then alumnos) in one coroutine, after
        // the in-memory lists and state are already changed.
        viewModelScope.launch {
            divisionesPendientes.forEach { dataRepository.saveDivision(snapshot.uid, it) }
            asignaturasPendientes.forEach { dataRepository.saveAsignatura(snapshot.uid, it) }
            alumnosPendientes.forEach { dataRepository.saveAlumno(snapshot.uid, it) }
        }
    }
}
