package com.valdaro.xq.ui.main

/** Resultados de un evaluativo multiple. */
data class ResultadosEvaluativoMultiple(
    val evaluativo: EvaluativoMultiple,
    val intentos: List<ResultadoMultiple>
)
