package com.valdaro.xq.seguridad

/**
 * Para qué se autentica.
 */
enum class MotivoHuella {
    /** Desbloquear la app. */
    DESBLOQUEAR,

    /** Activar el ingreso con huella. */
    ACTIVAR,

    /** Apagar el ingreso con huella. */
    DESACTIVAR,
}
