/*
 * Immutable email-verification state for one uid; the sending and sent flags default to false.
 */
package com.valdaro.xq.ui.main

data class VerificacionCorreo(
    val uid: String,
    val verificado: Boolean,
    val enviando: Boolean = false,
    val enviado: Boolean = false,
)
