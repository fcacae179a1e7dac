package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.AsignaturaRecord
import com.valdaro.xq.data.ConfiguracionNotas
import com.valdaro.xq.data.DataRepository
import com.valdaro.xq.data.EvaluacionNota
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainScreenViewModel(
    internal val dataRepository: DataRepository
) : ViewModel() {
    internal val _dashboardState = MutableStateFlow(XqDashboardState())
    private var allAsignaturas: MutableList<AsignaturaRecord> = mutableListOf()
    internal var allAlumnos: List<AlumnoRecord> = emptyList()

    internal suspend fun guardarConfiguracionNotas(
        configuracion: ConfiguracionNotas,
        inicial: ConfiguracionNotas = _dashboardState.value.configuracionNotas
    ): Boolean {
        val state = _dashboardState.value
        if (!puedeCargarNotas(state)) return false
        // Trimming before validation makes a blank period fail, and the change check below sees
        // the trimmed values.
        val cierres = configuracion.cierres.map { it.copy(periodo = it.periodo.trim()) }
        val desaprobadas = configuracion.desaprobadas
        val error = when {
            state.activeMateria.isBlank() ||
                state.activeMateria.equals("Sin asignatura seleccionada", ignoreCase = true) ->
                "Elegí una asignatura para configurar sus notas."
            // Both ends are inclusive; desde 4 with hasta 6 passes, while hasta 3 is rejected
            // because it falls below desde.
            desaprobadas != null &&
                (desaprobadas.desde !in 1.0..10.0 || desaprobadas.hasta !in desaprobadas.desde..10.0) ->
                "Ingresá un rango de desaprobación válido entre 1 y 10."
            configuracion.evaluativosFinal?.isEmpty() == true ->
                "Elegí al menos un evaluativo para calcular la nota final."
            cierres.any { it.id.isBlank() || it.periodo.isBlank() || it.periodo.length > 40 } ->
                "Ingresá un nombre de período para cada cierre."
            // Una lista vacía (no nula) indica selección manual sin evaluativos elegidos.
            cierres.any { it.evaluativos?.isEmpty() == true } ->
                "Elegí al menos un evaluativo para cada cierre con selección manual."
            cierres.distinctBy { it.id }.size != cierres.size ->
                "Hay cierres repetidos en la configuración."
            else -> null
        }
        if (error != null) {
            setFeedback(error, true)
            return false
        }
        // Final evaluatives are compared as sets, so a reorder alone counts as no change; cierres
        // are compared after trimming.
        val cambiaDesaprobadas = configuracion.desaprobadas != inicial.desaprobadas
        val cambiaEvaluativosFinal =
            configuracion.evaluativosFinal?.toSet() != inicial.evaluativosFinal?.toSet()
        val cambiaCierres = cierres != inicial.cierres
        val camposCambiados = buildSet {
            if (cambiaDesaprobadas) add("desaprobadas")
            if (cambiaEvaluativosFinal) add("evaluativosFinal")
            if (cambiaCierres) add("cierres")
        }
        // When nothing differs from inicial, nothing is saved and the call still reports success.
        if (camposCambiados.isEmpty()) return true
        val existente = asignaturaActiva(state)
        val asignatura = existente
            ?: asignaturaRecuperada(state, state.activeMateria, alumnosDelCursoActivo())
        val actualizada = asignatura.copy(configuracionNotas = configuracion.copy(cierres = cierres))
        // The last flag is true only when the subject was rebuilt by asignaturaRecuperada rather
        // than found in the local list.
        val guardado = dataRepository.saveConfiguracionNotas(
            state.uid,
            actualizada,
            camposCambiados,
            existente == null
        )
        // La sesión cambió mientras se guardaba: no se toca el estado local.
        if (_dashboardState.value.uid != state.uid) return guardado
        if (!guardado) {
            setFeedback("No se pudo guardar la configuración de notas. Volvé a intentarlo.", true)
            return false
        }
        val indice = allAsignaturas.indexOfFirst {
            it.id == asignatura.id && it.espacioId == asignatura.espacioId
        }
        // With indice at -1 this falls back to the subject just saved, which is then appended
        // below.
        val base = allAsignaturas.getOrElse(indice) { asignatura }
        val configuracionBase = base.configuracionNotas
        // Solo se pisan los campos que cambiaron; el resto conserva lo que ya tenía la asignatura.
        val guardada = base.copy(
            configuracionNotas = configuracionBase.copy(
                if (cambiaDesaprobadas) configuracion.desaprobadas else configuracionBase.desaprobadas,
                if (cambiaEvaluativosFinal) configuracion.evaluativosFinal else configuracionBase.evaluativosFinal,
                if (cambiaCierres) cierres else configuracionBase.cierres
            )
        )
        if (indice < 0) {
            allAsignaturas.add(guardada)
        } else {
            allAsignaturas[indice] = guardada
        }
        // The shown configuration is re-read from whichever subject is active at update time, not
        // taken from guardada.
        _dashboardState.update { current ->
            current.copy(
                configuracionNotas = asignaturaActiva(current)?.configuracionNotas ?: ConfiguracionNotas(),
                feedbackMessage = "Configuración de notas guardada.",
                feedbackIsError = false
            )
        }
        return true
    }

    internal suspend fun guardarNotaFinal(fila: AlumnoRecord, valor: String): Boolean {
        val state = _dashboardState.value
        if (!puedeCargarNotas(state)) return false
        val alumno = alumnosDelCursoActivo().firstOrNull {
            it.id == fila.id && it.espacioId == fila.espacioId
        } ?: return false
        val manual = notaFinalManual(valor)
        // Both sides are normalised the same way, so an equivalent value skips the save.
        if (manual == notaFinalManual(alumno.definitiva)) return true
        val definitiva = if (manual == null) {
            "S/C"
        } else {
            val nota = parsearNota(manual)
            if (nota == null) {
                setFeedback("La nota final debe estar entre 1 y 10, con hasta dos decimales.", true)
                return false
            }
            formatearNota(nota)
        }
        val guardado = dataRepository.saveNotaFinal(state.uid, alumno, definitiva)
        // The session changed while saving, so local state is left alone.
        if (_dashboardState.value.uid != state.uid) return guardado
        if (!guardado) {
            setFeedback("No se pudo guardar la nota final. Volvé a intentarlo.", true)
            return false
        }
        // The local list is patched only after the repository confirms the save.
        allAlumnos = allAlumnos.map {
            if (it.id == alumno.id && it.espacioId == alumno.espacioId) it.copy(definitiva = definitiva) else it
        }
        refrescarGrupoActivo()
        setFeedback("Nota final guardada.", false)
        return true
    }

    fun guardarEvaluativo(
        id: String?,
        titulo: String,
        fecha: String,
        periodo: String,
        notas: Map<String, Double?>
    ): Boolean {
        if (!puedeCargarNotas(_dashboardState.value)) return false
        // For example, "  Parcial   1 " becomes "Parcial 1", capped at 80 characters.
        val tituloLimpio = titulo.trim().replace(Regex("\\s+"), " ").take(80)
        val periodoLimpio = limpiarPeriodo(periodo)
        if (tituloLimpio.isEmpty()) {
            setFeedback("Escribí el título del evaluativo.", true)
            return false
        }
        // Plain string comparison, which orders dates correctly only when both keys share the same
        // fixed-width format.
        if (utcDesdeClave(fecha) == null || fecha > fechaHoyClave()) {
            setFeedback("Elegí una fecha válida (no puede ser posterior a hoy).", true)
            return false
        }
        if (periodoLimpio.isEmpty()) {
            setFeedback("Escribí a qué período lectivo corresponde (por ejemplo, 1° trimestre).", true)
            return false
        }
        // A null grade means no grade for that student and is never range-checked.
        if (notas.values.any { it != null && it !in 1.0..10.0 }) {
            setFeedback("Las notas van de 1 a 10.", true)
            return false
        }
        // A missing id means a new evaluativo, whose id is derived from its date.
        val evaluacionId = id ?: nuevoIdEvaluativo(fecha)
        // Un par con nota nula quita la evaluación ya guardada de ese alumno.
        val cambios: List<Pair<AlumnoRecord, EvaluacionNota?>> = alumnosDelCursoActivo().mapNotNull { alumno ->
            val nota = notas[alumno.id]
            when {
                nota != null ->
                    alumno to EvaluacionNota(tituloLimpio, fecha, periodoLimpio, redondearNota(nota))
                alumno.evaluaciones.containsKey(evaluacionId) -> alumno to null
                else -> null
            }
        }
        // Removals alone don't count, so an edit that clears every grade is rejected in favour of
        // deleting the evaluativo.
        val conNota = cambios.count { it.second != null }
        if (conNota == 0) {
            setFeedback(
                if (id == null) "Ingresá la nota de al menos un alumno."
                else "Para quitar todas las notas, eliminá el evaluativo.",
                true
            )
            return false
        }
        // Only success sets feedback in this callback; a failed save leaves the message untouched.
        aplicarEvaluaciones(evaluacionId, cambios) { exito ->
            if (exito) {
                setFeedback("Evaluativo \"$tituloLimpio\" guardado ($conNota notas).", false)
            }
        }
        // True here means validation passed; the save result only arrives through the callback.
        return true
    }
}
