package com.valdaro.xq.ui.main

/**
 * Adding a value breaks any exhaustive when expression over this enum.
 */
internal enum class ConfirmacionMultiple { Salir, Publicar, QuitarProgramacion, Cerrar }
