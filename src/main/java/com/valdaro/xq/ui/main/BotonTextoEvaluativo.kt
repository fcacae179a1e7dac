package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Texto del botón principal, según si el evaluativo admite edición. */
internal class BotonTextoEvaluativo(private val evaluativo: EvaluativoMultiple) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The label depends only on admiteEdicion, so it changes only when a new instance is
        // built.
        Text(if (evaluativo.admiteEdicion) "Editar y habilitar" else "Ver preguntas")
    }
}
