/*
 * Top-level composable lambdas, each drawing one fixed Spanish label with Text, so every caller
 * reuses one instance. Title and message values take no receiver; button values take RowScope as
 * receiver, matching the content slot of Material 3 buttons.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val codigoParaAlumnosTitle: @Composable () -> Unit = {
    Text("Código para alumnos")
}

/**
 * A RowScope receiver lets the lambda be passed directly as a button's content.
 */
internal val reintentarButton: @Composable (RowScope.() -> Unit) = {
    Text("Reintentar")
}

internal val copiarButton: @Composable (RowScope.() -> Unit) = {
    Text("Copiar")
}

internal val cambiarCodigoButton: @Composable (RowScope.() -> Unit) = {
    Text("Cambiar código")
}

internal val quitarButton: @Composable (RowScope.() -> Unit) = {
    Text("Quitar")
}

internal val cerrarButton: @Composable (RowScope.() -> Unit) = {
    Text("Cerrar")
}

internal val cambiarCodigoTitle: @Composable () -> Unit = {
    Text("Cambiar código")
}

internal val cambiarCodigoMessage: @Composable () -> Unit = {
    Text("El código anterior dejará de servir. Los alumnos que ya se unieron seguirán en tu pizarra.")
}

internal val cambiarButton: @Composable (RowScope.() -> Unit) = {
    Text("Cambiar")
}

private val cancelarCodigoButton: @Composable (RowScope.() -> Unit) = {
    Text("Cancelar")
}

internal val quitarAlumnoText: @Composable () -> Unit = {
    Text("Quitar alumno")
}

/**
 * This repeats quitarButton's label but is a separate value, so editing either label leaves the
 * other unchanged.
 */
internal val quitarConfirmButton: @Composable (RowScope.() -> Unit) = {
    Text("Quitar")
}

/**
 * This is likewise independent of cancelarCodigoButton despite sharing its text.
 */
internal val cancelarConfirmButton: @Composable (RowScope.() -> Unit) = {
    Text("Cancelar")
}
