package com.valdaro.xq.ui.main

/** Borrador editable de un elemento del calendario, con sus reglas de coherencia. */
data class FormularioCalendario(
    val id: String? = null,
    val titulo: String = "",
    val tipo: TipoCalendario = TipoCalendario.EVALUACION,
    val general: Boolean = false,
    val curso: CursoDestinoOption? = null,
    val asignatura: String = "",
    /** Primer día. */
    val fecha: String,
    /** Último día, si el elemento abarca varios; null = un solo día. */
    val fechaFin: String? = null,
    /** Opcional, y solo aplica a elementos de un solo día. */
    val hora: String? = null,
    val descripcion: String = ""
) {
    /**
     * An end date equal to the start date still counts as a single day.
     */
    val variosDias: Boolean
        get() = fechaFin != null && fechaFin != fecha

    /** Motivo por el que no debe guardarse, o null si el borrador es válido. */
    fun error(): String? = when {
        titulo.isBlank() -> "Escribí un título."
        // Compares the date strings as text, so the order is only right when dates are written
        // fixed-width, year first.
        fechaFin != null && fechaFin < fecha ->
            "La fecha de fin no puede ser anterior a la de inicio."
        !general && curso == null -> "Elegí el curso."
        else -> null
    }

    /** Datos planos del elemento para guardarlo. */
    fun datos(): Map<String, Any?> = buildMap {
        id?.let { put("id", it) }
        put("titulo", titulo.trim())
        put("tipo", tipo.clave)
        put("fecha", fecha)
        put("fechaFin", fechaFin)
        // A multi-day element never stores an hour, even if one was typed while it was single-day.
        put("hora", if (variosDias) null else hora)
        put("descripcion", descripcion.trim())
        put("alcance", if (general) "general" else "curso")
        // General elements carry no course fields or subject. A course draft with no course writes
        // none either, but error() already rejects that.
        if (!general) curso?.let {
            put("institucion", it.institucion)
            put("turno", it.turno)
            put("division", it.division)
            put("asignatura", asignatura)
        }
    }

    companion object {
        /** Borrador para editar un elemento existente. */
        fun de(elemento: ElementoCalendario, cursos: List<CursoDestinoOption>) =
            FormularioCalendario(
                id = elemento.id,
                titulo = elemento.titulo,
                tipo = elemento.tipo,
                general = elemento.general,
                curso = elemento.curso?.let { c -> cursos.firstOrNull { it.clave == c.clave } },
                asignatura = elemento.asignatura,
                fecha = elemento.desde,
                fechaFin = elemento.hasta.takeIf { it != elemento.desde },
                hora = elemento.hora,
                descripcion = elemento.descripcion
            )
    }
}
