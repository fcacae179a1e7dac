/*
 * Pairs an IntentoMultiple with a list of PreguntaMultiple.
 */
package com.valdaro.xq.ui.main

data class ResolucionMultiple(
    val intento: IntentoMultiple,
    val preguntas: List<PreguntaMultiple>,
)
