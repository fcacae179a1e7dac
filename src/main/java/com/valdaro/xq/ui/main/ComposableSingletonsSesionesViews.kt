package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Contenidos de texto fijos que usan los diálogos y botones de las vistas de sesiones.
internal object ComposableSingletonsSesionesViews {

    /**
     * Held as object vals, each lambda is created once and the same instance is reused on every
     * recomposition.
     */
    internal val tituloLimiteSesiones: @Composable () -> Unit =
        { Text("Llegaste al máximo de sesiones abiertas") }

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons.
     */
    internal val botonCerrarSesionYEntrar: @Composable RowScope.() -> Unit =
        { Text("Cerrar esa sesión y entrar") }

    internal val botonCancelarLimiteSesiones: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val botonActualizarSesiones: @Composable RowScope.() -> Unit = {
        Text("Actualizar")
    }

    internal val botonCerrarSesionLista: @Composable RowScope.() -> Unit = {
        Text("Cerrar sesión")
    }

    /**
     * Same text as botonCerrarSesionLista but without RowScope, for slots taking plain content.
     */
    internal val tituloCerrarSesion: @Composable () -> Unit = {
        Text("Cerrar sesión")
    }

    internal val botonConfirmarCerrarSesion: @Composable RowScope.() -> Unit = {
        Text("Cerrar sesión")
    }

    internal val botonCancelarCerrarSesion: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }
}
