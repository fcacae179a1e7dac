package com.valdaro.xq.ui.main

/**
 * Tipo de una entrada en el calendario académico.
 */
enum class TipoCalendario(val clave: String, val titulo: String) {
    EVALUACION("evaluacion", "Evaluación"),
    ACTO("acto", "Acto"),
    REUNION("reunion", "Reunión"),
    SIN_CLASES("sin_clases", "Sin clases"),
    OTRO("otro", "Otra fecha"),
    TRABAJO("tp", "Cierre de TP"),
    CLASE("clase", "Clase");

    companion object {
        /**
         * Only cargables are searched, so "tp", "clase" and any unknown key all resolve to OTRO.
         */
        fun de(clave: String): TipoCalendario =
            cargables.firstOrNull { it.clave == clave } ?: OTRO

        /** Lo que se puede cargar/editar manualmente desde la app. */
        val cargables: List<TipoCalendario> = entries - TRABAJO - CLASE
    }
}
