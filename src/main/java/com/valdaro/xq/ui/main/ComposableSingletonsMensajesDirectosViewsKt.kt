package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable lambdas used by the direct-message screens.
object ComposableSingletonsMensajesDirectosViewsKt {
    /**
     * The RowScope receiver fits button content slots, whose children are laid out in a Row.
     */
    internal val lambdaNeg189262199: @Composable RowScope.() -> Unit = {
        Text("Cerrar")
    }

    internal val lambda113971900: @Composable RowScope.() -> Unit = {
        Text("Eliminar")
    }

    internal val lambda1570291134: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    /**
     * Without a receiver, this fits plain composable slots such as dialog titles or field labels.
     */
    internal val lambdaNeg2014374461: @Composable () -> Unit = {
        Text("Eliminar de mi bandeja")
    }

    internal val lambda861268804: @Composable () -> Unit = {
        Text("¿Querés eliminar tu copia de este mensaje?")
    }

    internal val lambdaNeg1597058854: @Composable RowScope.() -> Unit = {
        Text("Reemplazar")
    }

    internal val lambdaNeg700827684: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val lambdaNeg1473752011: @Composable RowScope.() -> Unit = {
        Text("Marcar como leído")
    }

    internal val lambda1990582117: @Composable () -> Unit = {
        Text("Correo del destinatario")
    }

    internal val lambda83146177: @Composable () -> Unit = {
        Text("Asunto")
    }

    internal val lambda209988536: @Composable () -> Unit = {
        Text("Mensaje")
    }

    internal val lambdaNeg1494771358: @Composable () -> Unit = {
        Text("¿Querés usar el formulario para responder a este mensaje?")
    }

    internal val lambdaNeg1942886943: @Composable () -> Unit = {
        Text("Reemplazar borrador")
    }

    internal val lambda1348494540: @Composable RowScope.() -> Unit = {
        Text("Responder")
    }

    /**
     * Reads MaterialTheme.colorScheme each time it is composed, so the error color follows the
     * theme around the call site, not one fixed when this object was created.
     */
    internal val lambdaNeg1764083257: @Composable RowScope.() -> Unit = {
        Text("Eliminar", color = MaterialTheme.colorScheme.error)
    }
}
