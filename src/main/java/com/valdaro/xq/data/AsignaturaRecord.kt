/*
 * Describes one subject with its placement and grade configuration as an immutable value.
 */
package com.valdaro.xq.data

/**
 * Omitted fields default to empty strings, a null espacioId and a new ConfiguracionNotas().
 */
data class AsignaturaRecord(
    val id: String, 
    val nombre: String, 
    val institucion: String = "", 
    val turno: String = "", 
    val division: String = "", 
    val espacioId: String? = null,
    val configuracionNotas: ConfiguracionNotas = ConfiguracionNotas()
)
