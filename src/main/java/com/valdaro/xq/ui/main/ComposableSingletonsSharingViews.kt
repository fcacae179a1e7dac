/*
 * Keeps each piece of fixed slot content for the sharing and notification views as one stored
 * composable lambda, so callers pass the same instance on every recomposition. RowScope lambdas
 * fit row-scoped slots such as button bodies, the ColumnScope one fits column content, and the
 * plain ones fit slots without a receiver. None reads state: each emits only a Text with fixed
 * wording and theme colors, or nothing.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu900

// Shared composable content for the buttons, cards and fields of the sharing views.
internal object ComposableSingletonsSharingViews {

    /**
     * The newline splits the label over two lines, keeping the button narrow at 11 sp.
     */
    val botonMarcarTodasLeidas: @Composable RowScope.() -> Unit = {
        Text(
            text = "Marcar todas\ncomo leídas",
            color = Nandu800,
            fontSize = 11.sp
        )
    }

    val textoSinNotificaciones: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "No tienes notificaciones.",
            modifier = Modifier.padding(16.dp),
            color = Nandu900,
            fontSize = 13.sp
        )
    }

    /**
     * No color is set, so the Text takes the content color supplied by its enclosing component.
     */
    val botonAceptarInvitacion: @Composable RowScope.() -> Unit = {
        Text(
            text = "Aceptar",
            fontSize = 12.sp
        )
    }

    val botonRechazarInvitacion: @Composable RowScope.() -> Unit = {
        Text(
            text = "Rechazar",
            color = Nandu800,
            fontSize = 12.sp
        )
    }

    val botonMarcarNotificacionLeida: @Composable RowScope.() -> Unit = {
        Text(
            text = "Marcar como leída",
            color = Nandu800,
            fontSize = 11.sp
        )
    }

    val botonEliminarNotificacion: @Composable RowScope.() -> Unit = {
        Text(
            text = "Eliminar",
            color = ErrorText,
            fontSize = 11.sp
        )
    }

    /**
     * Emits nothing, for a slot that must be filled but should show no content.
     */
    val vacioFinalFilaArbol: @Composable () -> Unit = {
    }

    val botonEnviarInvitacion: @Composable RowScope.() -> Unit = {
        Text(text = "Enviar invitación")
    }

    val botonCancelarCompartir: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancelar",
            color = Nandu700
        )
    }

    val etiquetaCorreoDocenteDestinatario: @Composable () -> Unit = {
        Text(text = "Correo del docente destinatario")
    }

    /**
     * Same text and color as botonCancelarCompartir but a separate instance, so either can change
     * without affecting the other.
     */
    val botonCancelarDejarDeCompartir: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancelar",
            color = Nandu700
        )
    }
}
