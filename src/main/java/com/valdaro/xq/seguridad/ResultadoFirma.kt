/*
 * Result of a signing attempt: signature bytes, or an ErrorHuella with an optional detail.
 */
package com.valdaro.xq.seguridad

sealed interface ResultadoFirma {
    class Lista(val firma: ByteArray) : ResultadoFirma
    data class Fallida(val error: ErrorHuella, val detalle: String? = null) : ResultadoFirma
}
