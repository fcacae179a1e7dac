/*
 * Holds composable lambdas that each show one fixed Spanish caption in a Text, stored as top-level
 * values so one instance is created and reused on every call. Values with a RowScope receiver fit
 * button content slots, while the plain ones fit dialog title and text slots.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared text contents for the buttons and dialogs of the correction screens.
 */
internal val cerrarLabel: @Composable RowScope.() -> Unit = { Text("Cerrar") }

internal val reintentarLabel: @Composable RowScope.() -> Unit = { Text("Reintentar") }

internal val quitarLabel: @Composable RowScope.() -> Unit = { Text("Quitar") }

/**
 * This has no RowScope receiver, so it fits plain composable slots such as an AlertDialog title
 * rather than button content.
 */
internal val descartarCambiosTitle: @Composable () -> Unit = { Text("¿Descartar los cambios?") }

internal val descartarCambiosText: @Composable () -> Unit = {
    Text("Los cambios que todavía no publicaste se van a perder.")
}

internal val descartarLabel: @Composable RowScope.() -> Unit = { Text("Descartar") }

internal val seguirCorrigiendoLabel: @Composable RowScope.() -> Unit = { Text("Seguir corrigiendo") }

internal val notaDeAudioTitle: @Composable () -> Unit = { Text("Nota de audio") }

internal val cancelarLabel: @Composable RowScope.() -> Unit = { Text("Cancelar") }

internal val moverAntesLabel: @Composable RowScope.() -> Unit = { Text("Mover antes") }

internal val moverDespuesLabel: @Composable RowScope.() -> Unit = { Text("Mover después") }

internal val agregarPuntoLabel: @Composable RowScope.() -> Unit = { Text("Agregar punto") }

internal val anteriorLabel: @Composable RowScope.() -> Unit = { Text("Anterior") }

internal val siguienteLabel: @Composable RowScope.() -> Unit = { Text("Siguiente") }

internal val deshacerTrazoLabel: @Composable RowScope.() -> Unit = { Text("Deshacer trazo") }

/**
 * This shows the same caption as reintentarLabel but is a separate value, so changing either one
 * leaves the other unchanged.
 */
internal val reintentarCargaLabel: @Composable RowScope.() -> Unit = { Text("Reintentar") }
