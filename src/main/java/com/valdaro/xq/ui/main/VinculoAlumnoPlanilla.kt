package com.valdaro.xq.ui.main

/**
 * espacioId may be null; dniDistinto and quitaAlta default to false.
 */
data class VinculoAlumnoPlanilla(
    val registroId: String,
    val espacioId: String?,
    val alumnoUid: String,
    val nombre: String,
    val estado: String,
    // Tipo de coincidencia con la planilla; por defecto "dni".
    val coincidencia: String = "dni",
    val dniDistinto: Boolean = false,
    val quitaAlta: Boolean = false,
)
