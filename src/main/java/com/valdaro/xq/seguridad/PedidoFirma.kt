package com.valdaro.xq.seguridad

/**
 * Un pedido de firma: el [mensaje] a firmar y un [id] que lo distingue de otros pedidos.
 */
class PedidoFirma(val id: Long, val mensaje: ByteArray)
