package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.AsignaturaRecord
import com.valdaro.xq.data.DefaultDataRepository
import com.valdaro.xq.data.DivisionRecord
import com.valdaro.xq.data.InstitucionRecord
import com.valdaro.xq.data.ShareBundle
import com.valdaro.xq.data.TurnoRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainScreenViewModel : ViewModel() {

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    // Espejo de las colecciones para filtrado local
    private var allTurnos: List<TurnoRecord> = emptyList()
    private var allDivisiones: List<DivisionRecord> = emptyList()
    private var allAsignaturas: List<AsignaturaRecord> = emptyList()
    private var allAlumnos: List<AlumnoRecord> = emptyList()
    private var allInstituciones: List<InstitucionRecord> = emptyList()

    private fun buildShareTree(instLabel: String): List<ShareTreeTurno> {
        val instituciones = _dashboardState.value.instituciones
        fun pertenece(record: String) = belongsToInstitution(record, instLabel, instituciones)

        // Turno names come from all four collections, so a turno referenced only by a division,
        // asignatura or alumno still shows up. Alumnos with a blank materia are left out.
        val turnoNames = uniqueNames(
            allTurnos.filter { pertenece(it.institucion) }.map { it.nombre } +
                allDivisiones.filter { pertenece(it.institucion) }.map { inferTurno(it.turno, "") } +
                allAsignaturas.filter { pertenece(it.institucion) }.map { inferTurno(it.turno, "") } +
                allAlumnos.filter { pertenece(it.institucion) && it.materia.isNotBlank() }.map { inferTurno(it.turno, it.curso) }
        )
        return turnoNames.map { turnoNombre ->
            val divisionNames = uniqueNames(
                allDivisiones.filter { belongsToTurno(it.institucion, it.turno, null, instLabel, turnoNombre, instituciones) }.map { it.nombre } +
                    allAsignaturas.filter { belongsToTurno(it.institucion, it.turno, null, instLabel, turnoNombre, instituciones) }.map { it.division } +
                    allAlumnos.filter { it.materia.isNotBlank() && belongsToTurno(it.institucion, it.turno, it.curso, instLabel, turnoNombre, instituciones) }
                        .map { inferDivision(it.division, it.curso) }
            )
            ShareTreeTurno(
                nombre = turnoNombre,
                divisiones = divisionNames.map { divisionNombre ->
                    val asignaturaNames = uniqueNames(
                        allAsignaturas.filter { belongsToDivision(it.institucion, it.turno, it.division, null, instLabel, turnoNombre, divisionNombre, instituciones) }.map { it.nombre } +
                            allAlumnos.filter { belongsToDivision(it.institucion, it.turno, it.division, it.curso, instLabel, turnoNombre, divisionNombre, instituciones) }.map { it.materia }
                    )
                    ShareTreeDivision(
                        nombre = divisionNombre,
                        asignaturas = asignaturaNames.map { asigNombre ->
                            val alumnos = alumnosDelGrupo(instLabel, turnoNombre, divisionNombre, asigNombre, instituciones).size
                            // The flag is true when any asignatura of this division has that name
                            // (ignoring case) and a non-null espacioId.
                            val tieneEspacio = allAsignaturas.filter { belongsToDivision(it.institucion, it.turno, it.division, null, instLabel, turnoNombre, divisionNombre, instituciones) }
                                .any { it.espacioId != null && it.nombre.equals(asigNombre, true) }
                            ShareTreeAsignatura(asigNombre, alumnos, tieneEspacio)
                        }
                    )
                }
            )
        }
    }

    private fun collectShareBundle(
        inst: com.valdaro.xq.data.InstitucionRecord,
        instLabel: String,
        selection: List<ShareSelectionTurno>,
    ): ShareBundle {
        val instituciones = _dashboardState.value.instituciones
        val ts = System.currentTimeMillis()
        // The slug is cut to 24 characters, and "inst" stands in when it comes out empty, so
        // generated turno ids always have a non-empty middle part.
        val instSlug = DefaultDataRepository.makeSlug(instLabel).take(24).ifEmpty { "inst" }

        // Buscar la institución en las colecciones planas; se prefiere la que no tiene espacioId.
        val instCompleta = allInstituciones
            .firstOrNull { instLabelOf(it).equals(instLabel, true) && it.espacioId == null }
            ?: allInstituciones.firstOrNull { instLabelOf(it).equals(instLabel, true) }
            ?: inst

        val turnos = mutableListOf<TurnoRecord>()
        val divisiones = mutableListOf<DivisionRecord>()
        val asignaturas = mutableListOf<AsignaturaRecord>()
        val alumnos = mutableListOf<AlumnoRecord>()

        selection.forEach { selTurno ->
            // El share empaqueta solo la estructura seleccionada; el turno va sin espacioId.
            val fullTurno = allTurnos.firstOrNull {
                belongsToInstitution(it.institucion, instLabel, instituciones) &&
                    it.nombre.equals(selTurno.nombre, ignoreCase = true)
            }
            // Found and generated records alike are rewritten to carry instLabel and no espacioId,
            // so the bundle never keeps the source space reference.
            turnos += (fullTurno
                ?: TurnoRecord(
                    id = "turno-$instSlug-${DefaultDataRepository.makeSlug(selTurno.nombre)}",
                    nombre = selTurno.nombre,
                )).copy(institucion = instLabel, espacioId = null)
            selTurno.divisiones.forEach { selDiv ->
                val fullDiv = allDivisiones.firstOrNull {
                    belongsToTurno(it.institucion, it.turno, null, instLabel, selTurno.nombre, instituciones) &&
                        it.nombre.equals(selDiv.nombre, ignoreCase = true)
                }
                // This is the slug of "institution-turno", cut to 28 characters, with "ctx" used
                // when it comes out empty.
                val ctx = DefaultDataRepository.makeSlug("$instLabel-${selTurno.nombre}").take(28).ifEmpty { "ctx" }
                divisiones += (fullDiv
                    ?: DivisionRecord(
                        id = "div-$ctx-${DefaultDataRepository.makeSlug(selDiv.nombre)}",
                        nombre = selDiv.nombre,
                    )).copy(institucion = instLabel, turno = selTurno.nombre, espacioId = null)
                selDiv.asignaturas.forEach { selAsig ->
                    // 1) Todas las asignaturas coincidentes de la división (puede haber varias).
                    val fullAsigs = allAsignaturas.filter {
                        belongsToDivision(it.institucion, it.turno, it.division, null, instLabel, selTurno.nombre, selDiv.nombre, instituciones)
                            && it.nombre.equals(selAsig, ignoreCase = true)
                    }
                    // 2) Si no hay ninguna, se crea una nueva con ese nombre.
                    val resolvidas = fullAsigs.ifEmpty {
                        listOf(
                            AsignaturaRecord(
                                id = "asig-${DefaultDataRepository.makeSlug(selAsig)}-$ts",
                                nombre = selAsig,
                            )
                        )
                    }
                    resolvidas.forEach { fullAsig ->
                        asignaturas += fullAsig.copy(
                            institucion = instLabel, turno = selTurno.nombre, division = selDiv.nombre,
                        )
                    }
                    // 3) Y agregar los alumnos del grupo.
                    alumnosDelGrupo(instLabel, selTurno.nombre, selDiv.nombre, selAsig, instituciones).forEach { al ->
                        alumnos += al.copy(
                            institucion = instLabel,
                            turno = selTurno.nombre,
                            division = selDiv.nombre,
                            materia = al.materia.ifBlank { selAsig },
                            curso = al.curso.ifBlank { "${selDiv.nombre} - Turno ${selTurno.nombre}" },
                        )
                    }
                }
            }
        }

        return ShareBundle(
            instituciones = listOf(instCompleta.copy(espacioId = null)),
            turnos = turnos,
            divisiones = divisiones,
            asignaturas = asignaturas,
            alumnos = alumnos,
        )
    }

    private fun buildShareSummary(instLabel: String, selection: List<ShareSelectionTurno>): String {
        val segmentos = mutableListOf<String>()
        selection.forEach { t ->
            if (t.divisiones.isEmpty()) segmentos += "Turno ${t.nombre}"
            t.divisiones.forEach { d ->
                if (d.asignaturas.isEmpty()) segmentos += "Turno ${t.nombre} › ${d.nombre}"
                d.asignaturas.forEach { a -> segmentos += "Turno ${t.nombre} › ${d.nombre} › $a" }
            }
        }
        val resumen = "$instLabel: ${segmentos.joinToString("; ")}"
        // The cap keeps the summary at 1900 characters at most: 1897 characters plus "..." gives
        // exactly 1900.
        return if (resumen.length > 1900) resumen.take(1897) + "..." else resumen
    }

    fun openShareDialog(inst: InstitucionRecord) {
        val s = _dashboardState.value
        // Compartir requiere un plan que lo permita.
        if (!s.puedeCompartirRecursos) {
            setFeedback(mensajeCompartirSinPlan(s.suscripcion), true)
            return
        }
        val instLabel = instLabelOf(inst)
        _dashboardState.update { it.copy(shareDialog = ShareDialogState(inst = inst, instLabel = instLabel, tree = buildShareTree(instLabel))) }
    }

    fun dismissShareDialog() {
        // Closing is ignored while a send is in progress.
        if (_dashboardState.value.shareDialog?.isSending == true) return
        _dashboardState.update { it.copy(shareDialog = null) }
    }

    private fun updateShareDialog(transform: (ShareDialogState) -> ShareDialogState) {
        // This does nothing when no dialog is open.
        _dashboardState.update { s -> s.copy(shareDialog = s.shareDialog?.let(transform)) }
    }

}
