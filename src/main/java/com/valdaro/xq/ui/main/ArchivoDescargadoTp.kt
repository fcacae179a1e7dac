/*
 * Holds downloaded file bytes with their type; generated equals compares the array by reference.
 */
package com.valdaro.xq.ui.main

data class ArchivoDescargadoTp(
    val bytes: ByteArray,
    val tipo: String
)
