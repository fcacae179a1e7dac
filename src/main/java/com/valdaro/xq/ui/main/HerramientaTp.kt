package com.valdaro.xq.ui.main

/** Qué herramienta tiene elegida quien está corrigiendo. */
internal enum class HerramientaTp(val etiqueta: String, val lapiz: LapizTp? = null) {
    Verde("Lápiz verde", LapizTp.Verde),
    Rojo("Lápiz rojo", LapizTp.Rojo),
    /**
     * Audio and Mover carry no pencil, so lapiz stays null.
     */
    Audio("Pin de audio"),
    Mover("Desplazar"),
}
