package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.AsignaturaRecord
import com.valdaro.xq.data.ConfiguracionNotas
import com.valdaro.xq.data.CourseStats
import com.valdaro.xq.data.DivisionRecord
import com.valdaro.xq.data.TurnoRecord
import java.text.Collator
import java.util.Locale

class MainScreenViewModel : ViewModel() {

    private var allAlumnos: List<AlumnoRecord> = emptyList()
    private var allTurnos: List<TurnoRecord> = emptyList()
    private var allDivisiones: List<DivisionRecord> = emptyList()
    private var allAsignaturas: List<AsignaturaRecord> = emptyList()

    private fun filteredTurnosFor(state: XqDashboardState): List<String> {
        // distinctBy keeps the first spelling seen for each case-insensitive name.
        val turnosBase = allTurnos
            .filter { belongsToInstitution(it.institucion, state.activeInstitucion, state.instituciones) }
            .map { it.nombre }
            .distinctBy { it.uppercase(Locale.ROOT) }

        // Editors always see the standard turnos first, followed by any extra ones found in the data.
        return if (!state.isAlumnoReadOnly && state.instituciones.isNotEmpty()) {
            // Standard turnos keep their fixed order but take the spelling found in the data when
            // one matches.
            val estandar = TURNOS_ESTANDAR.map { std ->
                turnosBase.firstOrNull { it.equals(std, ignoreCase = true) } ?: std
            }
            val adicionales = turnosBase.filter { real ->
                TURNOS_ESTANDAR.none { std -> real.equals(std, ignoreCase = true) }
            }
            estandar + adicionales
        } else {
            turnosBase
        }
    }

    private fun filteredDivisionesFor(state: XqDashboardState): List<String> {
        val divisiones = allDivisiones
            .filter { belongsToTurno(it.institucion, it.turno, null, state.activeInstitucion, state.activeTurno, state.instituciones) }
            .map { it.nombre }
            .distinctBy { it.uppercase(Locale.ROOT) }

        return when {
            divisiones.isNotEmpty() -> divisiones
            // The fixed grade list is offered only when there are no division records at all and
            // the active turno is "Mañana". If records exist but none match, the result stays
            // empty.
            allDivisiones.isEmpty() && state.activeTurno.trim().equals("Mañana", ignoreCase = true) -> listOf(
                "1ero",
                "2do",
                "3ero",
                "4to",
                "5to",
                "6to"
            )
            else -> emptyList()
        }
    }

    private fun filteredAsignaturasFor(state: XqDashboardState): List<String> {
        val fromFirestore = allAsignaturas
            .filter { belongsToDivision(it.institucion, it.turno, it.division, null, state.activeInstitucion, state.activeTurno, state.activeDivision, state.instituciones) }
            .map { it.nombre }
            .distinctBy { it.uppercase(Locale.ROOT) }

        val desdeAlumnos = allAlumnos
            .filter { it.materia.isNotBlank() && belongsToDivision(it.institucion, it.turno, it.division, it.curso, state.activeInstitucion, state.activeTurno, state.activeDivision, state.instituciones) }
            .map { it.materia.trim().uppercase(Locale.ROOT) }

        // Firestore names come first, so when both sources hold the same subject with different
        // case or spacing, the Firestore spelling is kept. For example, "Matemática" plus
        // "MATEMÁTICA " gives only "Matemática".
        return (fromFirestore + desdeAlumnos).distinctBy { it.trim().uppercase(Locale.ROOT) }
    }

    private fun applyCascadeAndFilter(state: XqDashboardState): XqDashboardState {
        val turnos = filteredTurnosFor(state)
        // The current turno is kept if it still appears, ignoring case. Otherwise the first one is
        // chosen, and with none a placeholder is shown that matches no division, so the later
        // steps fall back as well.
        val activeTurno = when {
            turnos.any { it.equals(state.activeTurno, ignoreCase = true) } -> state.activeTurno
            turnos.isNotEmpty() -> turnos.first()
            else -> "Sin turno seleccionado"
        }

        return applyCascadeFromTurno(
            state.copy(
                turnos = turnos,
                activeTurno = activeTurno
            )
        )
    }

    private fun applyCascadeFromTurno(state: XqDashboardState): XqDashboardState {
        // Turnos are recomputed from the given state instead of trusting state.turnos.
        val turnos = filteredTurnosFor(state)
        val divisiones = filteredDivisionesFor(state)
        val activeDivision = when {
            divisiones.any { it.equals(state.activeDivision, ignoreCase = true) } -> state.activeDivision
            divisiones.isNotEmpty() -> divisiones.first()
            else -> "Sin grado/curso seleccionado"
        }

        return applyCascadeFromDivision(
            state.copy(
                turnos = turnos,
                divisiones = divisiones,
                activeDivision = activeDivision,
                divisionLabel = "$activeDivision - Turno ${state.activeTurno}"
            )
        )
    }

    private fun applyCascadeFromDivision(state: XqDashboardState): XqDashboardState {
        val divisiones = filteredDivisionesFor(state)
        val asignaturas = filteredAsignaturasFor(state)
        val activeMateria = when {
            asignaturas.any { it.equals(state.activeMateria, ignoreCase = true) } -> state.activeMateria
            asignaturas.isNotEmpty() -> asignaturas.first()
            else -> "Sin asignatura seleccionada"
        }

        return withFilteredGroup(
            state.copy(
                divisiones = divisiones,
                asignaturas = asignaturas,
                activeMateria = activeMateria,
                divisionLabel = "${state.activeDivision} - Turno ${state.activeTurno}"
            )
        )
    }

    private fun withFilteredGroup(state: XqDashboardState): XqDashboardState {
        val alumnosFiltrados = filterByActiveGroup(allAlumnos, state)
        // Only asignaturas with an espacioId count here. materias is limited to the active group,
        // while institucionesSet spans all of them.
        val asignaturasCreadas = allAsignaturas.filter { it.espacioId != null }
        val asignaturaActiva = asignaturaActiva(state)
        val configuracionNotas = asignaturaActiva?.configuracionNotas ?: ConfiguracionNotas()

        return state.copy(
            alumnos = alumnosFiltrados,
            configuracionNotas = configuracionNotas,
            stats = recalcStats(alumnosFiltrados),
            alumnosLabel = "${alumnosFiltrados.size} alumnos en este grupo",
            materias = asignaturasCreadas
                .filter { belongsToDivision(it.institucion, it.turno, it.division, null, state.activeInstitucion, state.activeTurno, state.activeDivision, state.instituciones) }
                .map { it.nombre.trim().uppercase(Locale.ROOT) }
                .toSet(),
            institucionesSet = asignaturasCreadas.map { it.institucion.trim().uppercase(Locale.ROOT) }.toSet()
        )
    }

    private fun filterByActiveGroup(
        alumnos: List<AlumnoRecord>,
        state: XqDashboardState
    ): List<AlumnoRecord> {
        val filtered = alumnos.filter { a ->
            belongsToDivision(a.institucion, a.turno, a.division, a.curso, state.activeInstitucion, state.activeTurno, state.activeDivision, state.instituciones) &&
                a.materia.trim().uppercase(Locale.ROOT) == state.activeMateria.trim().uppercase(Locale.ROOT)
        }
        return sortAlumnosByApellido(filtered)
    }

    private fun sortAlumnosByApellido(alumnos: List<AlumnoRecord>): List<AlumnoRecord> {
        // PRIMARY strength ignores case and accents, so "Núñez" and "nunez" compare equal and the
        // tie falls through to the next key.
        val collator = java.text.Collator.getInstance(Locale.forLanguageTag("es-AR")).apply {
            strength = java.text.Collator.PRIMARY
        }

        return alumnos.sortedWith(Comparator { a, b ->
            val aParts = extractApellidoNombreParts(a.nombre)
            val bParts = extractApellidoNombreParts(b.nombre)

            val apellidoCmp = collator.compare(aParts.first, bParts.first)
            if (apellidoCmp != 0) apellidoCmp else {
                val nombreCmp = collator.compare(aParts.second, bParts.second)
                // The full normalized name breaks remaining ties. Names that still compare equal
                // keep their input order, because sortedWith is stable.
                if (nombreCmp != 0) nombreCmp else collator.compare(aParts.third, bParts.third)
            }
        })
    }

    // Splits "Apellido, Nombres" into (apellido, nombres, normalized full name).
    private fun extractApellidoNombreParts(rawNombre: String): Triple<String, String, String> {
        // Collapsing runs of whitespace makes "Pérez   Ana" and "Pérez Ana" sort identically.
        val nombre = rawNombre.trim().replace(Regex("\\s+"), " ")
        // Only the first comma splits the name. "Pérez, Ana, María" gives apellido "Pérez" and
        // nombres "Ana, María". Without a comma, the whole name sorts as the apellido with empty
        // nombres.
        val commaIndex = nombre.indexOf(',')
        return if (commaIndex != -1) {
            val apellido = nombre.substring(0, commaIndex).trim()
            val nombres = nombre.substring(commaIndex + 1).trim()
            Triple(apellido, nombres, nombre)
        } else {
            val simpleName = nombre
            Triple(simpleName, "", simpleName)
        }
    }

    private fun recalcStats(alumnos: List<AlumnoRecord>): com.valdaro.xq.data.CourseStats {
        // An empty group yields 0.0, because averaging an empty list gives NaN.
        val promedio = if (alumnos.isEmpty()) 0.0 else alumnos.map { it.asisTot }.average()
        return com.valdaro.xq.data.CourseStats(
            alumnosActivos = alumnos.size,
            asistenciaPromedio = promedio,
            datosCompletos = alumnos.count { it.dni != "S/D" },
            datosFaltantes = alumnos.count { it.dni == "S/D" }
        )
    }

}
