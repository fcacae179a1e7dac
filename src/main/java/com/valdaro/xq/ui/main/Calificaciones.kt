/*
 * Computes grade averages, flags failing grades, picks which assessments count toward a period
 * close, and builds a stable hashed id for a recovered subject. A student's grades are filtered to
 * a chosen list of assessment ids, or to all of them when the list is null, and then averaged with
 * two-decimal rounding.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.CierreNotasPeriodo
import com.valdaro.xq.data.ConfiguracionNotas
import com.valdaro.xq.data.EvaluacionNota
import com.valdaro.xq.fcm.FcmCourseManager

import java.security.MessageDigest

import kotlin.math.roundToLong

/**
 * With no configured failing range, nothing is failing, and a grade must also be non-null and
 * within 1 to 10 before its rounded value is checked against the inclusive range.
 */
fun ConfiguracionNotas.esDesaprobada(nota: Double?): Boolean {
    val rango = desaprobadas ?: return false
    return nota != null &&
            nota in 1.0..10.0 &&
            redondearNota(nota) in rango.desde..rango.hasta
}

fun promedioFinal(
    alumno: AlumnoRecord,
    configuracion: ConfiguracionNotas
): Double? = alumno.notasSeleccionadas(configuracion.evaluativosFinal).promedioNotas()

/**
 * An explicit list on the close takes priority, and otherwise every assessment whose cleaned
 * period matches the close's cleaned period, ignoring case, is used.
 */
fun evaluativosDelCierre(
    cierre: CierreNotasPeriodo,
    evaluativos: List<EvaluativoResumen>
): List<String> =
    cierre.evaluativos
        ?: limpiarPeriodo(cierre.periodo).let { periodo ->
            evaluativos
                .filter { limpiarPeriodo(it.periodo).equals(periodo, true) }
                .map { it.id }
        }

fun promedioCierre(alumno: AlumnoRecord, evaluativos: List<String>): Double? =
    alumno.notasSeleccionadas(evaluativos).promedioNotas()

/**
 * Blank text or "S/C" in any case gives null, and anything else is returned trimmed.
 */
fun notaFinalManual(definitiva: String): String? =
    definitiva.trim().takeUnless { it.isEmpty() || it.equals("S/C", true) }

private fun AlumnoRecord.notasSeleccionadas(
    evaluativos: List<String>?
): Collection<EvaluacionNota> = if (evaluativos == null) {
    evaluaciones.values
} else {
    // distinct keeps a repeated id from counting twice, and ids with no recorded evaluation are
    // dropped.
    evaluativos.distinct().mapNotNull { id -> evaluaciones[id] }
}

/**
 * Grades outside 1 to 10 are ignored, and an empty set gives null; for 7.25 and 8.5 the hundredths
 * 725 and 850 average 787.5, which rounds to 788 and gives 7.88.
 */
private fun Collection<EvaluacionNota>.promedioNotas(): Double? =
    map { it.nota }
        .filter { it in 1.0..10.0 }
        .map { (it * 100).roundToLong() }
        .takeIf { it.isNotEmpty() }
        ?.average()
        ?.roundToLong()
        ?.let { it / 100.0 }

fun idAsignaturaRecuperada(
    institucion: String,
    turno: String,
    division: String,
    materia: String
): String {
    // Each part is normalized before joining with "|", so the same course always gives the same
    // key and therefore the same id.
    val clave = listOf(institucion, turno, division, materia)
        .joinToString("|", transform = FcmCourseManager::normalizeCoursePart)
        .toByteArray(Charsets.UTF_8)
    // The SHA-256 digest becomes 64 lowercase hex characters, and the result is prefixed with
    // "notas-".
    val hash = MessageDigest.getInstance("SHA-256").digest(clave)
        .joinToString("") { byte -> "%02x".format(byte) }
    return "notas-$hash"
}
