/*
 * Lists the main tabs, pairing each display title with the DashboardSection of the same name.
 */
package com.valdaro.xq.ui.main

enum class PestanaPrincipal(
    val titulo: String,
    val seccion: DashboardSection
) {
    /**
     * Declaration order is the order that entries and ordinal report.
     */
    INICIO(
        titulo = "Inicio",
        seccion = DashboardSection.INICIO
    ),

    PIZARRA(
        titulo = "Pizarra",
        seccion = DashboardSection.PIZARRA
    ),

    CALENDARIO(
        titulo = "Calendario",
        seccion = DashboardSection.CALENDARIO
    ),

    MENSAJES(
        titulo = "Mensajes",
        seccion = DashboardSection.MENSAJES
    ),

    MAS(
        titulo = "Más",
        seccion = DashboardSection.MAS
    )
}
