package com.valdaro.xq.ui.main

import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.EvaluacionNota
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.roundToLong

const val NOTA_MINIMA = 1.0
const val NOTA_MAXIMA = 10.0
const val PERIODO_EVALUATIVO_MAX = 40
const val TITULO_EVALUATIVO_MAX = 80

// Filtro de entrada: dígitos + coma/punto (nota de hasta 2 dígitos enteros y 2 decimales).
fun filtrarEntradaNota(texto: String): String {
    val sb = StringBuilder()
    var enteros = 0
    var decimales = 0
    var tieneComa = false
    for (c in texto) {
        when {
            // Extra digits beyond two integer or two decimal places are dropped, e.g. "12.345" →
            // "12,34". A separator before any digit, or a second one, is ignored.
            c in '0'..'9' && !tieneComa && enteros < 2 -> { sb.append(c); enteros++ }
            c in '0'..'9' && tieneComa && decimales < 2 -> { sb.append(c); decimales++ }
            (c == ',' || c == '.') && !tieneComa && enteros > 0 -> { sb.append(','); tieneComa = true }
        }
    }
    return sb.toString()
}

// Parsea una nota tipicamente cargada. Devuelve null si es invalida.
fun parsearNota(texto: String): Double? {
    val t = texto.trim().replace(',', '.')
    // Rejects signs, exponents and a leading separator; the range check still rejects values such
    // as "0,5".
    if (!t.matches(Regex("\\d{1,2}(\\.\\d{1,2})?"))) return null
    val v = t.toDoubleOrNull() ?: return null
    if (v !in NOTA_MINIMA..NOTA_MAXIMA) return null
    return v
}

/**
 * Rounds to cents, e.g. 7.456 → 745.6 → 746 → 7.46.
 */
fun redondearNota(nota: Double): Double = (nota * 100).roundToLong() / 100.0

fun formatearNota(nota: Double): String {
    // Works in whole cents so 6.999 prints "7". Trailing zeros are dropped: 7.5 → "7,5", 7.05 →
    // "7,05".
    val cent = (nota * 100).roundToLong()
    val ent = cent / 100
    val frac = cent % 100
    return when {
        frac == 0L -> "$ent"
        frac % 10 == 0L -> "$ent,${frac / 10}"
        else -> "$ent,${frac.toString().padStart(2, '0')}"
    }
}

// ID: "ev_" + fecha sin guiones + "_" + 8 caracteres hex aleatorios.
fun nuevoIdEvaluativo(fecha: String): String {
    val clave = fecha.replace("-", "")
    val random = UUID.randomUUID().toString().replace("-", "").take(8)
    return "ev_${clave}_$random"
}

// Deriva la lista global de evaluativos a partir de las evaluaciones de todos
// los alumnos. Un evaluativo "existe" si alguna nota valida lo referencia.
fun evaluativosDe(alumnos: List<AlumnoRecord>): List<EvaluativoResumen> {
    data class Entrada(val id: String, val eval: EvaluacionNota)
    return alumnos
        .flatMap { a -> a.evaluaciones.entries.filter { it.value.nota in NOTA_MINIMA..NOTA_MAXIMA }.map { (id, ev) -> Entrada(id, ev) } }
        .groupBy { it.id }
        .map { (id, lista) ->
            val primera = lista.first().eval
            EvaluativoResumen(
                id = id,
                titulo = primera.titulo,
                fecha = primera.fecha,
                periodo = primera.periodo,
                calificados = lista.size,
                promedio = lista.map { it.eval.nota }.average().takeIf { lista.isNotEmpty() }
            )
        }
        .sortedWith(compareBy({ it.fecha }, { it.titulo.uppercase() }, { it.id }))
}

// Normaliza el periodo. Si el docente escribio una etiqueta compacta como
// "1 PARCIAL" o "2do trimestre", se guarda como "1° PARCIAL" o "2° trimestre".
fun limpiarPeriodo(texto: String): String {
    val colapsado = texto.trim().replace(Regex("\\s+"), " ").replace('º', '°')
    // A space before the label is required. Suffixes like "er" or "do" are replaced by "°".
    val match = Regex("""(\d{1,2})\s*(?:°|er|ero|ro|do|to|vo|no|mo)?\s+(\p{L}.*)""", RegexOption.IGNORE_CASE)
        .matchEntire(colapsado)
    val normalizado = match?.let { "${it.groupValues[1]}° ${it.groupValues[2]}" } ?: colapsado
    return normalizado.take(40)
}

// Periodos usados en las notas mas recientes primero, sin repetir (ignorando mayusculas).
fun periodosUsados(alumnos: List<AlumnoRecord>, maximo: Int = 6): List<String> {
    return alumnos
        .flatMap { it.evaluaciones.values }
        .filter { it.periodo.isNotBlank() }
        .sortedByDescending { it.fecha }
        .map { it.periodo }
        .distinctBy { it.uppercase() }
        .take(maximo)
}

// Las claves de fecha representan dias del calendario en formato yyyy-MM-dd.
private fun formatoClave(utc: Boolean): SimpleDateFormat {
    return SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        // Non-lenient parsing makes impossible days such as month 13 fail.
        isLenient = false
        if (utc) timeZone = TimeZone.getTimeZone("UTC")
    }
}

fun fechaHoyClave(): String = formatoClave(false).format(Date())

fun claveDesdeUtc(utcMillis: Long): String = formatoClave(true).format(Date(utcMillis))

fun utcDesdeClave(clave: String): Long? {
    return runCatching { formatoClave(true).parse(clave)?.time }.getOrNull()
}

fun fechaEvaluativoTexto(clave: String, corta: Boolean = false): String {
    val utc = utcDesdeClave(clave) ?: return clave
    val formato = SimpleDateFormat(if (corta) "dd/MM" else "EEEE dd/MM/yyyy", Locale.forLanguageTag("es-AR"))
    // The key was parsed as UTC midnight, so it must be printed in UTC too; in a zone west of UTC
    // it would show the previous day.
    formato.timeZone = TimeZone.getTimeZone("UTC")
    return formato.format(Date(utc)).let { it.replaceFirstChar { c -> c.uppercase() } }
}
