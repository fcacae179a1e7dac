package com.valdaro.xq.ui.main

// Opción de rol: clave, etiqueta y detalle.
data class OpcionRol(val clave: String, val titulo: String, val detalle: String)
