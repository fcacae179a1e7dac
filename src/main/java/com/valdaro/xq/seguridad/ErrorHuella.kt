package com.valdaro.xq.seguridad

/** Por qué falló una autenticación biométrica. */
enum class ErrorHuella {
    /**
     * CANCELADO is the only error that produces no message or notice.
     */
    CANCELADO,
    DEMASIADOS_INTENTOS,
    BLOQUEADA,
    SIN_HUELLAS,
    NO_DISPONIBLE,
    SIN_BLOQUEO_DE_PANTALLA,
    TIEMPO_AGOTADO,
    LLAVE_INVALIDADA,
    OTRO,
}
