/*
 * Turns data records into Firestore-style maps for writing, and turns raw maps read back into
 * records without failing on bad data. Writers build plain nested maps and lists. Readers cast
 * each field with safe casts. They drop entries, or whole records, that lack a required value, and
 * fill in defaults for the rest. parseAlumno and parseAsignatura hand their nested fields to
 * parseEvaluaciones, parseDefinitiva and parseConfiguracionNotas. The DNI goes through
 * DefaultDataRepository.normalizeDni both when written and when read.
 */
package com.valdaro.xq.data

// ---- Conversión a mapas de Firestore (escritura) ---------------------------

fun AlumnoRecord.toFirestoreMap(): Map<String, Any?> = mapOf(
    "dni" to DefaultDataRepository.normalizeDni(dni),
    "nombre" to nombre,
    "asisMat" to asisMat,
    "asisTot" to asisTot,
    "definitiva" to definitiva,
    "institucion" to institucion,
    "turno" to turno,
    "division" to division,
    "curso" to curso,
    "materia" to materia,
    "asistenciaPorFecha" to asistenciaPorFecha,
    "evaluaciones" to evaluaciones.mapValues { (_, e) ->
        mapOf("titulo" to e.titulo, "fecha" to e.fecha, "periodo" to e.periodo, "nota" to e.nota)
    },
)

/**
 * Uses the same four keys as the nested evaluation maps written by AlumnoRecord.toFirestoreMap.
 */
fun EvaluacionNota.toFirestoreMap(): Map<String, Any?> = mapOf(
    "titulo" to titulo, "fecha" to fecha, "periodo" to periodo, "nota" to nota,
)

/** Normaliza las notas registradas desde la escritura cruda de Firestore. */
fun parseEvaluaciones(raw: Any?): Map<String, EvaluacionNota> {
    // Input that is not a map, including null, gives an empty result.
    val map = raw as? Map<*, *> ?: return emptyMap()
    // The trimmed outer key becomes the result key, and any entry that fails a check is dropped.
    // If two raw keys trim to the same text, toMap keeps the later one.
    return map.mapNotNull { (rawFecha, rawValor) ->
        val fecha = (rawFecha as? String)?.trim().orEmpty()
        val valor = rawValor as? Map<String, Any?> ?: return@mapNotNull null
        // The grade must be a finite number, so NaN, infinity or a numeric string drop the entry.
        val nota = (valor["nota"] as? Number)?.toDouble()
            ?.takeIf { it.isFinite() } ?: return@mapNotNull null
        val fechaNota = (valor["fecha"] as? String)?.trim().orEmpty()
        // Only the shape of the date is checked (four digits, dash, two digits, dash, two digits),
        // not whether it is a real calendar date.
        if (fecha.isEmpty() || !Regex("\\d{4}-\\d{2}-\\d{2}").matches(fechaNota)) return@mapNotNull null
        // A missing or blank title falls back to "Evaluativo".
        val titulo = (valor["titulo"] as? String)?.trim().orEmpty()
            .ifBlank { "Evaluativo" }
        // A non-blank periodo string wins. Otherwise a numeric trimestre is truncated, so 2 or 2.7
        // becomes "2° trimestre". Otherwise the period is an empty string.
        val periodo = (valor["periodo"] as? String)?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: (valor["trimestre"] as? Number)?.toInt()
                ?.let { "$it° trimestre" }
                .orEmpty()
        fecha to EvaluacionNota(titulo, fechaNota, periodo, nota)
    }.toMap()
}

fun InstitucionRecord.toFirestoreMap(): Map<String, Any?> = mapOf(
    "nombre" to nombre, "nivel" to nivel,
)

fun TurnoRecord.toFirestoreMap(): Map<String, Any?> = mapOf(
    "nombre" to nombre, "institucion" to institucion,
)

fun DivisionRecord.toFirestoreMap(): Map<String, Any?> = mapOf(
    "nombre" to nombre, "institucion" to institucion, "turno" to turno,
)

/**
 * When configuracionNotas is absent on read, parseConfiguracionNotas returns ConfiguracionNotas(),
 * so the default comes back unchanged on a round trip.
 */
fun AsignaturaRecord.toFirestoreMap(): Map<String, Any?> = mapOf(
    "nombre" to nombre, "institucion" to institucion, "turno" to turno, "division" to division,
) + if (configuracionNotas == ConfiguracionNotas()) {
    // La configuración por defecto no se guarda.
    emptyMap()
} else {
    mapOf("configuracionNotas" to configuracionNotas.toFirestoreMap())
}

/**
 * A null desaprobadas is still written, as a null value under its key.
 */
fun ConfiguracionNotas.toFirestoreMap(): Map<String, Any?> = mapOf(
    "desaprobadas" to desaprobadas?.let { mapOf("desde" to it.desde, "hasta" to it.hasta) },
    "evaluativosFinal" to evaluativosFinal,
    "cierres" to cierres.map { mapOf("id" to it.id, "periodo" to it.periodo, "evaluativos" to it.evaluativos) },
)

/** Selección persistida. `null` si no hay una lista guardada. */
private fun parseSeleccionEvaluativos(raw: Any?): List<String>? {
    // Null means nothing was saved, while an empty saved list stays empty. Blank strings are
    // removed, and duplicates are dropped with the first occurrence kept in order.
    val lista = raw as? List<*> ?: return null
    return lista.filterIsInstance<String>().filter { it.isNotBlank() }.distinct()
}

/** Normaliza la configuración de notas para impedir estados imposibles. */
private fun parseConfiguracionNotas(raw: Any?): ConfiguracionNotas {
    val map = raw as? Map<String, Any?> ?: return ConfiguracionNotas()
    val rawDesaprobadas = map["desaprobadas"] as? Map<String, Any?>
    val desde = (rawDesaprobadas?.get("desde") as? Number)?.toDouble()
    val hasta = (rawDesaprobadas?.get("hasta") as? Number)?.toDouble()
    // A range is kept only when both bounds are present, lie in 1..10 and are in order. For
    // example, desde 7 with hasta 4 gives null.
    val rango = if (
        desde != null && hasta != null &&
        desde in 1.0..10.0 && hasta in 1.0..10.0 && desde <= hasta
    ) RangoNotasDesaprobadas(desde, hasta) else null
    val cierres = (map["cierres"] as? List<*> ?: emptyList<Any?>())
        .mapNotNull { valor ->
            val cierre = valor as? Map<String, Any?> ?: return@mapNotNull null
            // The id is checked for blankness but not trimmed, unlike periodo.
            val id = (cierre["id"] as? String)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val periodo = (cierre["periodo"] as? String)?.trim()?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            CierreNotasPeriodo(id, periodo, parseSeleccionEvaluativos(cierre["evaluativos"]))
        }
        .distinctBy(CierreNotasPeriodo::id)
    return ConfiguracionNotas(
        desaprobadas = rango,
        evaluativosFinal = parseSeleccionEvaluativos(map["evaluativosFinal"]),
        cierres = cierres,
    )
}

// Acepta la definitiva guardada como texto o como número.
fun parseDefinitiva(raw: Any?): String = when (raw) {
    is String -> raw
    is Number -> raw.toString().removeSuffix(".0")
    else -> "S/C"
}

// ---- Parsing tolerante (lectura) -------------------------------------------

private fun str(map: Map<String, Any?>, key: String, fallback: String = ""): String =
    map[key] as? String ?: fallback

/**
 * A trimmed name that is empty makes every parse function below return null for the whole record.
 */
private fun nombreOrNull(map: Map<String, Any?>): String? =
    (map["nombre"] as? String)?.trim()?.takeIf { it.isNotEmpty() }

fun parseInstitucion(id: String, map: Map<String, Any?>, espacioId: String? = null): InstitucionRecord? {
    val nombre = nombreOrNull(map) ?: return null
    // nivel falls back to "Secundario - Común" when it is missing, not a string, or blank.
    return InstitucionRecord(id, nombre, str(map, "nivel", "Secundario - Común").ifBlank { "Secundario - Común" }, espacioId)
}

fun parseTurno(id: String, map: Map<String, Any?>, espacioId: String? = null): TurnoRecord? {
    val nombre = nombreOrNull(map) ?: return null
    // Missing references become empty strings rather than causing the record to be rejected.
    return TurnoRecord(id, nombre, str(map, "institucion"), espacioId)
}

fun parseDivision(id: String, map: Map<String, Any?>, espacioId: String? = null): DivisionRecord? {
    val nombre = nombreOrNull(map) ?: return null
    return DivisionRecord(id, nombre, str(map, "institucion"), str(map, "turno"), espacioId)
}

fun parseAsignatura(id: String, map: Map<String, Any?>, espacioId: String? = null): AsignaturaRecord? {
    val nombre = nombreOrNull(map) ?: return null
    return AsignaturaRecord(
        id, nombre, str(map, "institucion"), str(map, "turno"), str(map, "division"), espacioId,
        parseConfiguracionNotas(map["configuracionNotas"]),
    )
}

fun parseAlumno(id: String, map: Map<String, Any?>, espacioId: String? = null): AlumnoRecord? {
    val nombre = nombreOrNull(map) ?: return null
    val asistencia = (map["asistenciaPorFecha"] as? Map<*, *>)
        ?.mapNotNull { (rawFecha, rawEstado) ->
            val fecha = (rawFecha as? String)?.trim().orEmpty()
            // Each state is trimmed and uppercased, and pairs with an empty date or state are
            // dropped.
            val estado = (rawEstado as? String)?.trim()?.uppercase().orEmpty()
            if (fecha.isEmpty() || estado.isEmpty()) null else fecha to estado
        }
        ?.toMap()
        .orEmpty()
    // asisMat defaults to "-". asisTot defaults to 100, and decimals are truncated. definitiva 8.0
    // becomes "8", 7.5 stays "7.5", and anything missing becomes "S/C".
    return AlumnoRecord(
        id, DefaultDataRepository.normalizeDni(map["dni"] as? String), nombre,
        str(map, "asisMat", "-"),
        (map["asisTot"] as? Number)?.toInt() ?: 100,
        parseDefinitiva(map["definitiva"]),
        str(map, "institucion"), str(map, "turno"), str(map, "division"),
        str(map, "curso"), str(map, "materia"),
        asistencia, parseEvaluaciones(map["evaluaciones"]), espacioId,
    )
}
