package com.valdaro.xq.seguridad

/**
 * La llave del celular existe pero ya no vale.
 */
class LlaveInvalidadaException(causa: Throwable? = null) :
    Exception("La llave del celular ya no es válida", causa)
