package com.valdaro.xq.ui.main

/**
 * File-private; adding a value breaks any exhaustive when expression over this enum.
 */
private enum class ConfirmacionMultiple { Salir, Publicar, QuitarProgramacion, Cerrar }
