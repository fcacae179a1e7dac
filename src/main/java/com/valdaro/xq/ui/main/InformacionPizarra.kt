package com.valdaro.xq.ui.main

data class InformacionPizarra(
    val texto: String = "",
    val horarios: List<HorarioClase> = emptyList(),
    val documentos: List<DocumentoInformacion> = emptyList(),
    val proximas: List<ClaseProxima> = emptyList(),
    val docenteNombre: String = "",
    val recordatorio: RecordatorioClases? = null,
    val avisoAlumnosMinutos: Int? = null,
) {
    /**
     * Only text, schedules and documents count; the other fields can be set and it is still empty.
     */
    val vacia: Boolean
        get() =
            texto.isBlank() &&
                horarios.isEmpty() &&
                documentos.isEmpty()
}
