package com.valdaro.xq.ui.main

import android.content.Context
import androidx.lifecycle.ViewModel
import com.valdaro.xq.data.AsignaturaRecord
import com.valdaro.xq.data.DivisionRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainScreenViewModel : ViewModel() {

    private val appContext: Context?
    internal val _dashboardState: MutableStateFlow<XqDashboardState>
    private val calendario: ControlCalendario
    private var allDivisiones: List<DivisionRecord>
    private var allAsignaturas: List<AsignaturaRecord>

    // --- Helpers ---

    internal fun setFeedback(message: String, isError: Boolean = false) {
        _dashboardState.update {
            it.copy(dashboardFeedbackMessage = message, dashboardFeedbackIsError = isError)
        }
    }

    // --- Pizarra por curso ---

    /**
     * El curso pedido (por defecto el del aviso de pizarra, o el activo), pero sólo si
     * su topic está entre los cursos del docente. Para un alumno, siempre null.
     */
    fun cursoParaPizarra(
        state: XqDashboardState,
        solicitado: CursoDestinoOption = state.pizarraCursoAviso
            ?: CursoDestinoOption(state.activeInstitucion, state.activeTurno, state.activeDivision)
    ): CursoDestinoOption? {
        if (state.isAlumnoReadOnly) return null
        val topic = solicitado.topic
        // Match by topic and keep the first hit. The sequence is lazy, so the search stops there.
        // A course outside the teacher's divisions and subjects gives null.
        return cursosDelDocente(state).firstOrNull { it.topic == topic }
    }

    // --- Cursos del docente ---

    /**
     * Los destinos de una división o asignatura. Sin turno se usa el activo; sin
     * institución, sale un destino por cada institución del estado. Sin turno ni
     * división resultante, no hay destinos.
     */
    private fun cursosDelDocenteDestinos(
        state: XqDashboardState,
        model: MainScreenViewModel,
        institucion: String,
        turno: String,
        division: String
    ): Sequence<CursoDestinoOption> {
        val turnoRecortado = turno.trim()
        // A blank turno falls back to the active one. An explicit turno is used trimmed.
        val turnoEfectivo : String = if (turnoRecortado.isBlank()) state.activeTurno else turnoRecortado
        val divisionRecortada = division.trim()
        // Needs both an effective turno and a division. If either is blank, this yields no
        // destination at all. Whitespace-only values count as blank.
        if (turnoEfectivo.isNotBlank() && divisionRecortada.isNotBlank()) return when {
            // A given institution yields one destination. With none, each institution in the state
            // yields one, named through instLabelOf.
            institucion.isNotBlank() -> sequenceOf<CursoDestinoOption>(CursoDestinoOption(institucion.trim(), turnoEfectivo, divisionRecortada))
            else -> state.instituciones.asSequence()
                .map(model::instLabelOf)
                .map { CursoDestinoOption(it, turnoEfectivo, divisionRecortada) }
        }
        return emptySequence()
    }

    /** Cursos del docente, a partir de sus divisiones y sus asignaturas. */
    private fun cursosDelDocente(state: XqDashboardState): Sequence<CursoDestinoOption> =
        allDivisiones.asSequence().flatMap {
            cursosDelDocenteDestinos(state, this, it.institucion, it.turno, it.nombre)
        } + allAsignaturas.asSequence().flatMap {
            cursosDelDocenteDestinos(state, this, it.institucion, it.turno, it.division)
        }

    /** Docente: todos sus cursos y asignaturas, vayan o no a tener pizarra. Alumno: los suyos. */
    fun cursosDelCalendario(state: XqDashboardState = _dashboardState.value): List<CursoDestinoOption> {
        if (state.isAlumnoReadOnly) return state.pizarrasAlumno.map { it.curso }
        // A division and a subject of the same course give the same clave, so only the first of
        // them is kept. The result is sorted by division label.
        return cursosDelDocente(state).distinctBy { it.clave }.sortedBy { it.divisionLabel }.toList()
    }

    /**
     * Curso como "división · Turno X", con el nombre del docente si es una pizarra
     * de alumno y la institución abreviada.
     */
    fun etiquetaDeCurso(curso: CursoDestinoOption): String {
        val value = _dashboardState.value
        val pizarraId = curso.pizarraId
        val docenteNombre: String? = if (pizarraId != null) {
            val alumno = value.pizarrasAlumno.firstOrNull {
                it.id == pizarraId
            }
            alumno?.docenteNombre
        } else null
        // Null parts are dropped, so a course that is not a student board shows no teacher name. A
        // student board whose id is no longer listed shows none either.
        return listOfNotNull(
            curso.divisionLabel + " · Turno " + curso.turno,
            docenteNombre,
            institucionCorta(value, curso.institucion)
        ).joinToString(separator = " · ")
    }

    /** Asignaturas de ese curso, ordenadas para un menú. */
    fun asignaturasDeCurso(curso: CursoDestinoOption): List<String> {
        val materias = cursosDeMaterias(
            _dashboardState.value,
            curso.institucion
        )
        val delCurso = materias.filter {
            // The option is built with the requested course's institution. So only turno and
            // division decide whether the clave matches.
            CursoDestinoOption(curso.institucion, it.turno, it.division).clave == curso.clave
        }
        // A subject listed more than once for the course appears once in the menu.
        return delCurso.map { it.materia }.distinct().sorted()
    }

    /** Curso activo, si está entre los cursos del docente. */
    private fun cursoActivo(state: XqDashboardState): CursoDestinoOption? = cursoParaPizarra(
        state,
        CursoDestinoOption(state.activeInstitucion, state.activeTurno, state.activeDivision)
    )

    // --- Calendario ---

    fun entrarAlCalendario() {
        val value = _dashboardState.value
        // Nothing happens while logged out, signing out or while a device wait is pending.
        if (!value.isLoggedIn || value.deviceWaitUntilMillis != null || value.isSigningOut) return
        appContext?.let {
            // Reads the same file and key that verClasesEnCalendario writes. The default is true,
            // so classes show until turned off. This is set before entering.
            calendario.verClases(it.getSharedPreferences("xq_calendario", 0).getBoolean("ver_clases", true))
        }
        // Students enter with no course. A teacher's active course is passed only if it is still
        // among their courses.
        calendario.entrar(value.uid, curso = if (value.isAlumnoReadOnly) null else cursoActivo(value))
    }

    /** Desde la pizarra: el calendario abre mostrando lo de ese curso. */
    fun abrirCalendarioDelCurso() {
        val value = _dashboardState.value
        val pizarraCurso : CursoDestinoOption? = if (value.isAlumnoReadOnly) value.pizarraCurso
        else cursoActivo(value)
        // With no course, the calendar is not prepared, but the section still switches.
        if (pizarraCurso != null) calendario.preparar(pizarraCurso)
        selectSection(DashboardSection.CALENDARIO)
    }

    /** Desde un trabajo práctico: el calendario abre en su día, en su curso. */
    fun verTrabajoEnCalendario(tp: TrabajoPracticoRecord) {
        val value = _dashboardState.value
        val option : CursoDestinoOption? = if (value.isAlumnoReadOnly) value.pizarraCurso
        else cursoParaPizarra(
            value,
            CursoDestinoOption(
                tp.institucion,
                tp.turno,
                tp.division
            )
        )
        // The day is prepared even when the course is null.
        calendario.preparar(curso = option, diaLocal(tp.vencimientoMillis))
        selectSection(DashboardSection.CALENDARIO)
    }

    fun verClasesEnCalendario(ver: Boolean) {
        calendario.verClases(ver)
        appContext?.getSharedPreferences("xq_calendario", 0)?.edit()?.putBoolean("ver_clases", ver)?.apply()
    }

    /**
     * Alumno: abre la pizarra de la clase desde el inicio. Docente: va a la pizarra
     * si la clase es de un curso que sigue en su lista.
     */
    fun abrirClaseDesdeCalendario(elemento: ElementoCalendario) {
        val value = _dashboardState.value
        // Elements that are not a class are ignored.
        val clase = elemento.clase ?: return
        if (value.isAlumnoReadOnly) {
            val alumno = value.pizarrasAlumno.firstOrNull { it.id == clase.pizarraId }
            if (alumno == null) {
                setFeedback("Ya no estás en esa pizarra.", isError = true)
                return
            }
            abrirSeccion(DashboardSection.INICIO)
            abrirPizarraAlumno(alumno, tab = 0)
            return
        }
        // Switches only if an existing course matches. Otherwise the feedback explains that it is
        // no longer listed.
        if (elegirCursoExistente(value, elemento) != null) selectSection(DashboardSection.PIZARRA)
        else setFeedback("Esa clase es de un curso o asignatura que ya no está en tu lista.", isError = true)
    }
}
