/*
 * Exception carrying a message and a permission flag.
 */
package com.valdaro.xq.ui.main

/**
 * sinPermiso stays false unless the caller passes true.
 */
class ErrorCalendario(mensaje: String, val sinPermiso: Boolean = false) : Exception(mensaje)
