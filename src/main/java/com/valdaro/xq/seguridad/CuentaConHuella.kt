package com.valdaro.xq.seguridad

/** Una cuenta que puede ingresar con la huella en este celular. */
data class CuentaConHuella(val uid: String, val nombre: String, val email: String)
