package com.valdaro.xq.ui.main

import android.net.Uri

/**
 * Opciones de administración de la información del docente, reunidas en un
 * solo objeto; las que no se pasan quedan en sus valores por defecto (no
 * hacen nada).
 */
class AccionesInformacion(
    val onActualizar: () -> Unit = {},
    val onGuardarTexto: (etiqueta: String, alGuardar: () -> Unit, alFallar: (String) -> Unit) -> Unit =
        { _, _, _ -> },
    val onGuardarHorario: (HorarioClase, alGuardar: () -> Unit, alFallar: (String) -> Unit) -> Unit =
        { _, _, _ -> },
    val onEliminarHorario: (id: String, alEliminar: () -> Unit, alFallar: (String) -> Unit) -> Unit =
        { _, _, _ -> },
    val onGuardarRecordatorio: (RecordatorioClases, alGuardar: () -> Unit, alFallar: (String) -> Unit) -> Unit =
        { _, _, _ -> },
    val onSubirDocumento: (uri: Uri, nombre: String, etiqueta: String?, alSubir: () -> Unit, alFallar: (String) -> Unit) -> Unit =
        { _, _, _, _, _ -> },
    val onEliminarDocumento: (id: String, alEliminar: () -> Unit, alFallar: (String) -> Unit) -> Unit =
        { _, _, _ -> },
    val onPedirEnlace: (revocar: Boolean, alCompartir: () -> Unit) -> Unit = { _, _ -> },
    val onCerrarEnlace: () -> Unit = {},
)
