package com.valdaro.xq.seguridad

/** Qué puede un celular con el desbloqueo con huella. */
enum class DisponibilidadHuella {
    /**
     * This describes the phone's ability, not the result of an attempt.
     */
    DISPONIBLE,
    SIN_HUELLAS,
    SIN_SENSOR,
    NO_DISPONIBLE,
}
