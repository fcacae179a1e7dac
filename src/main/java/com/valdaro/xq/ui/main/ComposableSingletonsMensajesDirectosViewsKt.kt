/*
 * Holds fixed-text composable lambdas that the direct-message screens pass into button, dialog and
 * text-field slots. Each is a val on a singleton object, so every caller gets the same lambda
 * instance on every recomposition. None of them reads state.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable lambdas used by the direct-message screens.
object ComposableSingletonsMensajesDirectosViewsKt {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these labels are
     * laid out inside the button's row.
     */
    internal val botonCerrar: @Composable RowScope.() -> Unit = {
        Text("Cerrar")
    }

    internal val botonEliminarCopia: @Composable RowScope.() -> Unit = {
        Text("Eliminar")
    }

    internal val botonCancelarEliminarCopia: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val tituloEliminarDeMiBandeja: @Composable () -> Unit = {
        Text("Eliminar de mi bandeja")
    }

    internal val textoEliminarCopiaMensaje: @Composable () -> Unit = {
        Text("¿Querés eliminar tu copia de este mensaje?")
    }

    internal val botonReemplazarBorrador: @Composable RowScope.() -> Unit = {
        Text("Reemplazar")
    }

    internal val botonCancelarReemplazoBorrador: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val botonMarcarComoLeido: @Composable RowScope.() -> Unit = {
        Text("Marcar como leído")
    }

    /**
     * Receiver-less lambdas fit slots such as a text field's label or a dialog's title and text.
     */
    internal val etiquetaCorreoDestinatario: @Composable () -> Unit = {
        Text("Correo del destinatario")
    }

    internal val etiquetaAsunto: @Composable () -> Unit = {
        Text("Asunto")
    }

    internal val etiquetaMensaje: @Composable () -> Unit = {
        Text("Mensaje")
    }

    internal val textoUsarFormularioRespuesta: @Composable () -> Unit = {
        Text("¿Querés usar el formulario para responder a este mensaje?")
    }

    internal val tituloReemplazarBorrador: @Composable () -> Unit = {
        Text("Reemplazar borrador")
    }

    internal val botonResponderMensaje: @Composable RowScope.() -> Unit = {
        Text("Responder")
    }

    /**
     * The error color is read from the theme in effect where this lambda runs, so it follows
     * whatever color scheme is provided there.
     */
    internal val botonEliminarMensajeColorError: @Composable RowScope.() -> Unit = {
        Text("Eliminar", color = MaterialTheme.colorScheme.error)
    }
}
