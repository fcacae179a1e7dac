package com.valdaro.xq.ui.main

/**
 * Private to this file, so these values are never seen from outside it.
 */
private enum class AjusteNotas { MENU, RANGO, PROMEDIO, CIERRE, ELIMINAR_CIERRE }
