/*
 * Each constant pairs a display label with a direction string; Avisos has no direction, so its
 * direccion is null.
 */
package com.valdaro.xq.ui.main

internal enum class BandejaDirecta(val label: String, val direccion: String?) {
    Recibidos("Recibidos", "recibido"),
    Enviados("Enviados", "enviado"),
    Avisos("Avisos", null)
}
