package com.valdaro.xq.seguridad

/** Mensaje sobre la tarjeta del cerrojo, y si es de error o informativo. */
data class AvisoBloqueo(val texto: String, val esError: Boolean)
