package com.valdaro.xq.ui.main

/**
 * Steps of ConfiguracionNotasDialog.
 */
internal enum class AjusteNotas { MENU, RANGO, PROMEDIO, CIERRE, ELIMINAR_CIERRE }
