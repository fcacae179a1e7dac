package com.valdaro.xq.seguridad

/**
 * Estado del bloqueo local que la app publica para dibujarlo.
 */
data class EstadoBloqueo(
    /** Cuenta a la que aplica, o null si nadie está adentro. */
    val uid: String? = null,
    /** El bloqueo está en juego para la cuenta. */
    val activo: Boolean = false,

    /** Está cerrada: la pantalla tapa todo hasta reautenticar. */
    val bloqueada: Boolean = false,

    /** Demora del bloqueo, en milisegundos. */
    val demoraMs: Long = 60_000,

    /** Qué prompt de huella está abierto ahora, si hay alguno. */
    val autenticando: MotivoHuella? = null,


    /** Motivo del último rechazo, para mostrarlo en la pantalla de bloqueo. */
    val errorDesbloqueo: String? = null,

    /** Aviso emergente para la pantalla de bloqueo. */
    val aviso: AvisoBloqueo? = null,

    /** Si conviene ofrecer desbloquear con la huella del teléfono. */
    val ofrecido: Boolean = true,

    /** La app tapa el contenido sin dejar el lugar cerrado. */
    val ocultarContenido: Boolean = false,
) {
    /** La app debe tapar el contenido: el bloqueo está activo y el contenido oculto. */
    val protegerPantalla: Boolean get() = activo && ocultarContenido
}
