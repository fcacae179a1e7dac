/*
 * Holds the fixed Spanish labels for the student evaluation screens' buttons as top-level
 * composable lambdas, each drawing a single Text. The RowScope receiver matches the content slot
 * of Material 3 buttons, so a caller can pass one of these values directly as button content.
 * Being top-level vals, each lambda is built once, and every read returns that same instance.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val startNowButton: @Composable RowScope.() -> Unit = {
    Text(text = "Empezar ahora")
}

internal val cancelTextButton: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
}

internal val updateEvaluativosTextButton: @Composable RowScope.() -> Unit = {
    Text(text = "Actualizar evaluativos")
}

internal val takeEvaluativoButton: @Composable RowScope.() -> Unit = {
    Text(text = "Rendir evaluativo")
}

internal val resumeEvaluativoButton: @Composable RowScope.() -> Unit = {
    Text(text = "Reanudar evaluativo")
}

internal val retakeTextButton: @Composable RowScope.() -> Unit = {
    Text(text = "Volver a rendir")
}

internal val backTextButton: @Composable RowScope.() -> Unit = {
    Text(text = "Volver")
}

internal val continueTakingTextButton: @Composable RowScope.() -> Unit = {
    Text(text = "Seguir rindiendo")
}

/**
 * Unlike backToEvaluativosTextButton, which has the same label, this one has no RowScope receiver,
 * so it fits slots typed as a plain composable lambda.
 */
internal val backToEvaluativosLambda: @Composable () -> Unit = {
    Text(text = "Volver a evaluativos")
}

internal val deliverButton: @Composable RowScope.() -> Unit = {
    Text(text = "Entregar")
}

/**
 * Shows the same label as continueTakingTextButton but is a separate value.
 */
internal val continueTaking2TextButton: @Composable RowScope.() -> Unit = {
    Text(text = "Seguir rindiendo")
}

/**
 * Plain-lambda counterpart of deliverEvaluativoButton, for slots without a RowScope receiver.
 */
internal val deliverEvaluativoLambda: @Composable () -> Unit = {
    Text(text = "Entregar evaluativo")
}

internal val backToEvaluativosTextButton: @Composable RowScope.() -> Unit = {
    Text(text = "Volver a evaluativos")
}

internal val reconnectButton: @Composable RowScope.() -> Unit = {
    Text(text = "Reanudar conexi\u00f3n")
}

internal val retrySaveTextButton: @Composable RowScope.() -> Unit = {
    Text(text = "Reintentar guardar respuesta")
}

/**
 * Same label as retakeTextButton; the two are distinct values.
 */
internal val retakeButton: @Composable RowScope.() -> Unit = {
    Text(text = "Volver a rendir")
}

internal val updateResultTextButton: @Composable RowScope.() -> Unit = {
    Text(text = "Actualizar resultado")
}

internal val deliverEvaluativoButton: @Composable RowScope.() -> Unit = {
    Text(text = "Entregar evaluativo")
}

internal val removeAnswerTextButton: @Composable RowScope.() -> Unit = {
    Text(text = "Quitar respuesta")
}

internal val viewResolutionTextButton: @Composable RowScope.() -> Unit = {
    Text(text = "Ver resoluci\u00f3n")
}

internal val backToResultTextButton: @Composable RowScope.() -> Unit = {
    Text(text = "Volver al resultado")
}

internal val reloadTextButton: @Composable RowScope.() -> Unit = {
    Text(text = "Volver a cargar")
}
