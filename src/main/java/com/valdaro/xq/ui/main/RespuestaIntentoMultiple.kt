/*
 * Groups an IntentoMultiple, a PreguntaMultiple list, the Long values ahora and recibidoEn, and a
 * nullable notasPublicadasEn.
 */
package com.valdaro.xq.ui.main

data class RespuestaIntentoMultiple(
    val intento: IntentoMultiple,
    val ahora: Long,
    val recibidoEn: Long,
    val preguntas: List<PreguntaMultiple>,
    val notasPublicadasEn: Long?,
)
