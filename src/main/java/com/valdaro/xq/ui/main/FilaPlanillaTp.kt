package com.valdaro.xq.ui.main

import com.valdaro.xq.data.EvaluacionNota

/** Una fila editable de la planilla de corrección de un TP. */
data class FilaPlanillaTp(
    val registroId: String,
    val espacioId: String?,
    val evaluacion: EvaluacionNota
)
