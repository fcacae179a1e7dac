package com.valdaro.xq.ui.main

/**
 * Una clase que se repite todas las semanas, entre [desde] y [hasta].
 */
data class HorarioClase(
    val id: String? = null,
    val asignatura: String = "",
    val dias: List<Int> = emptyList(),
    val horaInicio: String = "",
    val horaFin: String = "",
    val modalidad: String = "presencial", // "presencial" | "virtual"
    val lugar: String? = null,         // solo presencial
    val enlace: String? = null,        // solo virtual
    val desde: String = "",            // clave de fecha
    val hasta: String = "",            // clave de fecha
) {
    val virtual get() = modalidad == "virtual"

    /**
     * Por qué el horario no puede guardarse, o null si está bien.
     */
    fun error(): String? = when {
        asignatura.isBlank() -> "Elegí la asignatura."
        dias.isEmpty() -> "Elegí al menos un día de la semana."
        !HORA.matches(horaInicio) || !HORA.matches(horaFin) -> "Elegí la hora de inicio y la de fin."
        // This compares text, so it only orders correctly when both hours have the same width:
        // "09:30" < "10:00", but "9:30" > "10:00".
        horaFin <= horaInicio -> "La clase tiene que terminar después de empezar."
        virtual && enlace.isNullOrBlank() -> "Pegá el enlace de la clase virtual."
        virtual && !enlace.orEmpty().trim().startsWith("https://") -> "El enlace tiene que empezar con https://"
        utcDesdeClave(desde) == null -> "Elegí desde qué fecha hay clases."
        utcDesdeClave(hasta) == null -> "Elegí hasta qué fecha se repite."
        // This is also a text comparison of date keys, and it runs only after both keys have
        // parsed above.
        hasta < desde -> "La fecha hasta la que se repite no puede ser anterior a la de inicio."
        primeraFechaDeClase(this) == null -> "Entre esas fechas no cae ninguno de los días elegidos."
        else -> null
    }

    /** Los datos del horario como mapa; sin `id` si no tiene. */
    fun datos() = buildMap {
        id?.let { put("id", it) }
        put("asignatura", asignatura.trim())
        // Duplicates are dropped and the order is fixed, so [5, 1, 5] is stored as [1, 5].
        put("dias", dias.distinct().sorted())
        put("horaInicio", horaInicio)
        put("horaFin", horaFin)
        put("modalidad", modalidad)
        // The key is written even when the place is cleared: it is null for virtual classes or
        // whitespace-only text.
        put("lugar", lugar?.trim().takeUnless { virtual || it.isNullOrEmpty() })
        put("enlace", enlace?.trim().takeUnless { !virtual || it.isNullOrEmpty() })
        put("desde", desde)
        put("hasta", hasta)
    }
}
