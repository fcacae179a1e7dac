/*
 * Validates and reformats profile input (DNI, names, dates), converts a stored profile map into
 * DatosPerfil and back into a partial update. leerDatosPerfil reads the stored map,
 * partesNombreParaEditar and conApellidoYNombre move the name between the edit field and the
 * profile, and cambiosDatosPerfil diffs the old and new profiles into a map of changed keys.
 * combinarDatosPerfil then applies that map to the stored data. Name, birth date and student DNI
 * are written once only: they are sent only while neither anterior nor vigente has them
 * registered.
 */
package com.valdaro.xq.ui.main

/**
 * Strips dots and spaces, then accepts only 7 to 9 digits: "12.345.678" gives "12345678", and
 * "1234-567" gives null.
 */
internal fun normalizarDniDeCuenta(valor: String): String? {
    val dni = valor.filterNot { it == '.' || it == ' ' }
    return dni.takeIf { it.length in 7..9 && it.all { c -> c in '0'..'9' } }
}

/** Una parte del nombre sin espacios de más: "  Ana   María " da "Ana María". */
internal fun limpiarNombre(valor: String): String = valor.trim().replace(Regex("\\s+"), " ")

/** Años cumplidos hoy para una fecha "yyyy-MM-dd"; null si no es una fecha válida o es futura. */
internal fun edadDesdeIso(iso: String): Int? {
    // take(10) lets a value like "2010-05-03T10:00" parse as its date part, and any unparsable
    // text gives null.
    val nacimiento = runCatching { java.time.LocalDate.parse(iso.take(10)) }.getOrNull() ?: return null
    val hoy = java.time.LocalDate.now()
    if (nacimiento.isAfter(hoy)) return null
    return java.time.Period.between(nacimiento, hoy).years
}

/** "dd-mm-aaaa" a "aaaa-mm-dd"; null si no es una fecha válida o es futura. */
internal fun fechaIsoDesdeLatam(texto: String): String? {
    val partes = texto.trim().split('-')
    if (partes.size != 3 || partes[2].length != 4) return null
    // The return inside map leaves the whole function, so any non-numeric part gives null.
    val (dia, mes, anio) = partes.map { it.toIntOrNull() ?: return null }
    // LocalDate.of throws on impossible dates such as 31-02-2020, and the throw becomes null.
    val fecha = runCatching { java.time.LocalDate.of(anio, mes, dia) }.getOrNull() ?: return null
    return fecha.takeUnless { it.isAfter(java.time.LocalDate.now()) }?.toString()
}

/** "aaaa-mm-dd" a "dd-mm-aaaa"; vacío si no es una fecha válida. */
internal fun fechaLatamDesdeIso(iso: String): String {
    val fecha = runCatching { java.time.LocalDate.parse(iso.take(10)) }.getOrNull() ?: return ""
    return "%02d-%02d-%04d".format(fecha.dayOfMonth, fecha.monthValue, fecha.year)
}

/** Lo tipeado como "dd-mm-aaaa": solo dígitos, hasta 8, con los guiones en su lugar. */
internal fun formatearFechaEscrita(texto: String): String {
    val digitos = texto.filter { it in '0'..'9' }.take(8)
    return buildString {
        digitos.forEachIndexed { i, c ->
            if (i == 2 || i == 4) append('-')
            append(c)
        }
    }
}

/**
 * Puts the apellido first and drops blank parts, so ("Ana", "") gives "Ana" with no stray comma.
 */
internal fun formatearApellidoYNombre(nombre: String, apellido: String): String {
    return listOf(apellido, nombre)
        .filter { it.isNotBlank() }
        .joinToString(", ")
}

/**
 * Returns (apellido, nombre) and uses the first rule that applies: an explicit apellido, then
 * "Pérez, Ana" split at the first comma, then exactly two words "Ana Pérez" read as nombre then
 * apellido. Otherwise the whole text is the nombre.
 */
internal fun DatosPerfil.partesNombreParaEditar(): Pair<String, String> {
    val nombreLimpio = nombre.trim()
    if (apellido.isNotBlank()) return apellido.trim() to nombreLimpio
    val partesConComa = nombreLimpio.split(',', limit = 2)
    if (partesConComa.size == 2) {
        return partesConComa.first().trim() to partesConComa.last().trim()
    }
    val partesConEspacios = nombreLimpio.split(Regex("\\s+"))
    if (partesConEspacios.size == 2) return partesConEspacios[1] to partesConEspacios[0]
    return "" to nombreLimpio
}

/**
 * Returns this unchanged if the name is already registered or the input is empty, and returns null
 * if the text cannot be accepted.
 */
internal fun DatosPerfil.conApellidoYNombre(valor: String): DatosPerfil? {
    val nombreCompleto = valor.trim()
    if (nombreRegistrado) return this
    if (nombreCompleto.isEmpty()) return this
    // A single token with no comma or whitespace is stored whole as nombre, with an empty
    // apellido.
    if (
        nombreCompleto.none { it == ',' || it.isWhitespace() } &&
            nombreCompleto.length in 1..150
    ) {
        return copy(
            nombre = nombreCompleto,
            apellido = "",
        )
    }
    val partes = nombreCompleto
        .split(',')
        .map { it.trim() }
    // Otherwise the text must be "Apellido, Nombre" with exactly one comma, so "Pérez Ana" gives
    // null.
    if (partes.size != 2) return null
    if (partes.any { it.isEmpty() || it.length > 150 }) return null
    val (apellidoLimpio, nombreLimpio) = partes.map(::limpiarNombre)
    return copy(
        nombre = nombreLimpio,
        apellido = apellidoLimpio,
    )
}

/**
 * A missing or non-string value becomes "", and a tutor entry that is not a map leaves every tutor
 * field empty.
 */
internal fun leerDatosPerfil(mapa: Map<String, Any?>): DatosPerfil {
    fun texto(clave: String): String = mapa[clave] as? String ?: ""

    @Suppress("UNCHECKED_CAST")
    val tutor = mapa["tutor"] as? Map<String, Any?> ?: emptyMap()
    return DatosPerfil(
        nombre = texto("nombre"),
        apellido = texto("apellido"),
        fechaNacimiento = texto("fechaNacimiento"),
        provincia = texto("provincia"),
        ciudad = texto("ciudad"),
        dni = texto("dni"),
        cuil = texto("cuil"),
        sexo = texto("sexo"),
        tutorNombre = tutor["nombre"] as? String ?: "",
        tutorTelefono = tutor["telefono"] as? String ?: "",
        tutorEmail = tutor["email"] as? String ?: "",
        tutorDni = tutor["dni"] as? String ?: "",
    )
}

internal fun cambiosDatosPerfil(
    anterior: DatosPerfil,
    nuevo: DatosPerfil,
    rol: String,
    aceptaTerminosAhora: Boolean,
    ahora: String,
    vigente: DatosPerfil = anterior,
): Map<String, Any?> = buildMap<String, Any?> {
    fun ponerSiCambio(clave: String, antes: Any?, despues: Any?) {
        if (antes != despues) put(clave, despues)
    }

    // Name fields are sent once, when nuevo is the first to have them registered.
    if (!anterior.nombreRegistrado && !vigente.nombreRegistrado && nuevo.nombreRegistrado) {
        put("nombre", nuevo.nombre)
        put("apellido", nuevo.apellido)
        put("displayName", nuevo.nombreVisible)
    }
    if (
        !anterior.fechaNacimientoRegistrada &&
        !vigente.fechaNacimientoRegistrada &&
        nuevo.fechaNacimientoRegistrada
    ) {
        put("fechaNacimiento", nuevo.fechaNacimiento)
        // This is true under 18, and null when no age can be computed.
        put("esMenorEdad", edadDesdeIso(nuevo.fechaNacimiento)?.let { it < 18 })
    }
    ponerSiCambio("provincia", anterior.provincia, nuevo.provincia)
    ponerSiCambio("ciudad", anterior.ciudad, nuevo.ciudad)

    if (rol == "alumno") {
        // The DNI is put only when it normalizes, so "12.345.678" is stored as "12345678".
        if (!anterior.dniAlumnoRegistrado && !vigente.dniAlumnoRegistrado) {
            normalizarDniDeCuenta(nuevo.dni)?.let { put("dni", it) }
        }

        // Tutor changes go in a nested map so that combinarDatosPerfil can merge them field by
        // field.
        val cambiosTutor = buildMap<String, Any?> {
            if (anterior.tutorNombre != nuevo.tutorNombre) put("nombre", nuevo.tutorNombre)
            if (anterior.tutorTelefono != nuevo.tutorTelefono) {
                put("telefono", nuevo.tutorTelefono)
            }
            if (anterior.tutorEmail != nuevo.tutorEmail) put("email", nuevo.tutorEmail)
        }
        if (cambiosTutor.isNotEmpty()) put("tutor", cambiosTutor)
    }

    // Acceptance is written whenever flagged, even with no other change.
    if (aceptaTerminosAhora) {
        put("aceptaTerminosLey25326", true)
        put("terminosAceptadosAt", ahora)
    }
    // updatedAt is added only when some key is present, so an empty result means nothing to save.
    if (isNotEmpty()) put("updatedAt", ahora)
}

@Suppress("UNCHECKED_CAST")
internal fun combinarDatosPerfil(
    anteriores: Map<String, Any?>,
    cambios: Map<String, Any?>,
): Map<String, Any?> {
    // A plain map plus replaces whole keys, which is enough when there are no tutor changes.
    val cambiosTutor = cambios["tutor"] as? Map<String, Any?>
    if (cambiosTutor == null) return anteriores + cambios
    val tutorAnterior = anteriores["tutor"] as? Map<String, Any?> ?: emptyMap()
    // The final pair overrides the tutor from cambios. An old tutor {nombre, dni} plus {telefono}
    // keeps all three.
    return anteriores + cambios + ("tutor" to (tutorAnterior + cambiosTutor))
}
