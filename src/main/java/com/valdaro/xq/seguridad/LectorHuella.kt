package com.valdaro.xq.seguridad

/**
 * Lo que la app le pide a la capa de Android: si la huella anda, y ofrecerla para
 * autenticar o firmar.
 */
interface LectorHuella {

    /** ¿Tiene huella cargada y lista para usar dentro de la app? */
    fun disponibilidad(): DisponibilidadHuella

    /**
     * Muestra la autenticación por huella para el [motivo].
     *
     * Devuelve si el prompt pudo abrirse.
     */
    fun pedirHuella(motivo: MotivoHuella): Boolean

    /**
     * Pide a la llave del celular que firme [pedido], exigiendo la huella.
     * Devuelve si pudo abrirse, con el mismo criterio que [pedirHuella].
     */
    fun pedirFirma(pedido: PedidoFirma): Boolean

    /** Lleva a los ajustes para cargar la huella. */
    fun abrirAjustesDeHuella()

    /** Lleva a Ajustes de seguridad para crear un PIN, un patrón o una contraseña. */
    fun abrirAjustesDeSeguridad()
}
