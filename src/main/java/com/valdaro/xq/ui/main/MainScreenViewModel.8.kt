package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.DivisionRecord
import com.valdaro.xq.data.InstitucionRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainScreenViewModel : ViewModel() {
    private val _dashboardState = MutableStateFlow(XqDashboardState())
    private var allDivisiones = emptyList<DivisionRecord>()
    private var allAlumnos = emptyList<AlumnoRecord>()

    fun cantidadMaterias(inst: InstitucionRecord): Int =
        cursosDeMaterias(_dashboardState.value, "${inst.nivel} - ${inst.nombre}").map { it.materia }.distinct().size

    fun turnosDeMateria(): List<TurnoResumen> {
        val state = _dashboardState.value
        val materia = state.materiaSeleccionada ?: return emptyList()
        val cursos = cursosDeMaterias(state).filter { it.materia == materia }
        // Turnos are deduplicated ignoring case, keeping the first spelling seen, so "Mañana" and
        // "MAÑANA" give one entry. Divisions are grouped under it with the same case-insensitive
        // match.
        return cursos.map { it.turno }.distinctBy { it.uppercase() }
            .ordenarTurnos()
            .map { turno ->
                TurnoResumen(turno, cursos.filter { it.turno.equals(turno, true) }.map { it.division }.distinctBy { it.uppercase() }.ordenarGrados())
            }
    }

    fun gradosDeMateriaEnTurno(): List<GradoResumen> {
        val state = _dashboardState.value
        val materia = state.materiaSeleccionada ?: return emptyList()
        val cursos = cursosDeMaterias(state)
            .filter { it.materia == materia && it.turno.equals(state.activeTurno, true) }
        return cursos.map { it.division }.distinctBy { it.uppercase() }.ordenarGrados().map { g ->
            // Students of the selected subject enrolled in this division of the active turno
            val n = allAlumnos.count {
                // Matched ignoring case and surrounding spaces, while the course filter above
                // compares the subject exactly.
                it.materia.trim().equals(materia, true) &&
                    belongsToDivision(it.institucion, it.turno, it.division, it.curso, state.activeInstitucion, state.activeTurno, g, state.instituciones)
            }
            GradoResumen(g, n)
        }
    }

    fun gradosCargadosEnTurno(turno: String): List<String> {
        val state = _dashboardState.value
        return allDivisiones.filter {
            belongsToTurno(it.institucion, it.turno, null, state.activeInstitucion, turno, state.instituciones)
        }.map { it.nombre }.distinctBy { it.uppercase() }.ordenarGrados()
    }

    fun abrirInstitucion(inst: InstitucionRecord) {
        selectInstitucion(inst)
        // Clearing the subject keeps a choice from the previous institution from carrying over.
        _dashboardState.update {
            it.copy(materiaSeleccionada = null)
        }
        selectSection(DashboardSection.MATERIAS)
    }

    fun abrirMateria(nombre: String) {
        // Subject names are trimmed and uppercased. A name that is blank after trimming is
        // ignored.
        val m = nombre.trim().uppercase()
        if (m.isEmpty()) return
        // A read-only student skips the turno and division steps and goes straight to the course
        // view.
        if (_dashboardState.value.isAlumnoReadOnly) {
            selectOrAddAsignatura(m); selectSection(DashboardSection.CURSO); return
        }
        _dashboardState.update {
            it.copy(materiaSeleccionada = m)
        }
        selectSection(DashboardSection.TURNOS)
    }

    fun abrirTurno(turno: String) {
        // Nothing happens until a subject is selected.
        if (_dashboardState.value.materiaSeleccionada == null) return
        selectOrAddTurno(turno)
        selectSection(DashboardSection.DIVISIONES)
    }

    fun abrirGrado(division: String) {
        val materia = _dashboardState.value.materiaSeleccionada ?: return
        selectOrAddDivision(division)
        selectOrAddAsignatura(materia)
        selectSection(DashboardSection.CURSO)
    }

    fun abrirPizarraDelCurso() = selectSection(DashboardSection.PIZARRA)

    fun abrirPizarraDesdeAviso(curso: CursoDestinoOption) =
        abrirSeccion(DashboardSection.PIZARRA, curso)

    fun agregarMateriaEnCurso(materia: String, turno: String, grado: String): Boolean {
        val state = _dashboardState.value
        // Read-only users get false with no feedback message.
        if (state.isAlumnoReadOnly) return false
        val m = materia.trim().uppercase()
        val t0 = turno.trim()
        val g = grado.trim()
        if (m.isEmpty() || t0.isEmpty() || g.isEmpty()) {
            setFeedback("Completá la materia, el turno y el grado/curso.", true); return false
        }
        if (state.instituciones.isEmpty()) {
            setFeedback("Primero agregá una institución.", true); return false
        }
        // Use the standard spelling of the turno when it matches one
        val t = TURNOS_ESTANDAR.firstOrNull { it.equals(t0, true) } ?: t0
        // Checked before the selectOrAdd calls below, so the message reports whether this subject,
        // turno and grado were already loaded beforehand.
        val yaExiste = cursosDeMaterias(state).any {
            it.materia == m && it.turno.equals(t, true) && it.division.equals(g, true)
        }
        selectOrAddTurno(t)
        selectOrAddDivision(g)
        selectOrAddAsignatura(m)
        setFeedback(
            if (yaExiste) "$m ya estaba cargada en $g · Turno $t."
            else "Se agregó $m en $g · Turno $t.",
            false
        )
        return true
    }

}
