package com.valdaro.xq.ui.main

data class CorreccionTp(
    val revision: Long,
    val entregaVersion: String,
    val paginas: List<PaginaTp>,
    val puntos: List<PuntoTp> = emptyList(),
    /** Nota final del TP tal como se tipeó (texto de entrada). */
    val notaFinal: String = "",
    val publicarEnGuardado: Long? = null,
    /** Si la corrección ya se publicó. */
    val publicada: Boolean = true,
    val publicacion: PublicacionCorreccionTp = PublicacionCorreccionTp(),
) {
    /**
     * Pages whose id doesn't match are kept as they are. An unknown id returns an equal copy, and
     * every page sharing the id is changed.
     */
    fun cambiarPagina(id: String, cambiar: (PaginaTp) -> PaginaTp): CorreccionTp =
        copy(paginas = paginas.map { if (it.id == id) cambiar(it) else it })

    fun moverPagina(origen: Int, destino: Int): CorreccionTp {
        val lista = paginas.toMutableList()
        // Removal happens first, so destino indexes the shortened list. Out-of-range indices throw
        // IndexOutOfBoundsException.
        lista.add(destino, lista.removeAt(origen))
        return copy(paginas = lista)
    }

    /** Error legible de las notas, o null si están OK. */
    fun validarNotas(): String? {
        // Checks stop at the first failure, so only one message is returned, with the final grade
        // reported first.
        if (!notaTpValida(notaFinal)) return "Ingresá una nota final entre 0 y 10."
        if (puntos.any { it.titulo.isBlank() }) return "Completá el nombre de todos los puntos."
        if (puntos.any { !notaTpValida(it.nota) }) return "Las notas por punto deben estar entre 0 y 10."
        return null
    }

    /** Mapa a persistir: páginas (trazos con puntos planos x, y, presión, y
     *  pines), puntos con su nota y la nota final. */
    fun paraGuardar(): Map<String, Any?> = mapOf(
        "revision" to revision,
        "entregaVersion" to entregaVersion,
        "paginas" to paginas.map { p ->
            mapOf(
                "id" to p.id,
                "trazos" to p.trazos.map { t ->
                    mapOf(
                        "color" to t.color.valor,
                        "puntos" to t.puntos.flatMap { listOf(it.x, it.y, it.presion) },
                    )
                },
                "pines" to p.pines.map {
                    mapOf("id" to it.id, "x" to it.x, "y" to it.y)
                },
            )
        },
        "puntos" to puntos.map {
            // Titles are trimmed only here. Validation rejects blank titles but keeps surrounding
            // spaces in state.
            mapOf("titulo" to it.titulo.trim(), "nota" to parseNotaTp(it.nota))
        },
        "notaFinal" to parseNotaTp(notaFinal),
    )

    fun validarPublicacion(ahora: Long = System.currentTimeMillis()): String? {
        val nota = parseNotaTp(notaFinal)
        val avisarCuando = publicacion.publicarEn
        if (publicacion.cargarNota && nota != null
            && Math.round(nota * 100) / 100.0 < 1.0) {
            return "La planilla usa notas de 1 a 10. Cambiá la nota final o desactivá " +
                "«Cargar la nota final en la planilla»."
        }
        if (publicacion.programar) {
            // The window runs from 2 minutes (120000 ms) to 365 days ahead. 365L keeps the product
            // in Long, since 31,536,000,000 overflows Int.
            if (avisarCuando == null
                || avisarCuando < ahora + 2 * 60 * 1000
                || avisarCuando > ahora + 365L * 24 * 60 * 60 * 1000) {
                return "Elegí una fecha y hora futura, dentro del próximo año, " +
                    "para que el alumno vea la corrección."
            }
        }
        return null
    }

    /** Metadatos de publicación: la fecha solo si está programada, el aviso
     *  y si se carga la nota en la planilla. */
    fun publicacionParaGuardar(): Map<String, Any?> {
        val avisarCuando = publicacion.publicarEn
        return mapOf(
            "publicarEn" to if (publicacion.programar) avisarCuando else null,
            "avisar" to publicacion.avisar,
            "cargarNota" to publicacion.cargarNota,
        )
    }
}
