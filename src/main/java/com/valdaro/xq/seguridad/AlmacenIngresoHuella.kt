package com.valdaro.xq.seguridad

/**
 * Guarda qué cuenta entra con la huella: su uid, nombre y email.
 */
interface AlmacenIngresoHuella {
    /**
     * Null when no account is stored.
     */
    fun cuenta(): CuentaConHuella?

    fun guardarCuenta(cuenta: CuentaConHuella)

    /**
     * Afterwards cuenta() returns null.
     */
    fun borrarCuenta()
}
