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
    internal val `lambda-1`: @Composable () -> Unit =
        { Text("Llegaste al máximo de sesiones abiertas") }

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons.
     */
    internal val `lambda-2`: @Composable RowScope.() -> Unit =
        { Text("Cerrar esa sesión y entrar") }

    internal val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text("Actualizar")
    }

    internal val `lambda-5`: @Composable RowScope.() -> Unit = {
        Text("Cerrar sesión")
    }

    /**
     * Same text as lambda-5 but without RowScope, for slots taking plain content.
     */
    internal val `lambda-6`: @Composable () -> Unit = {
        Text("Cerrar sesión")
    }

    internal val `lambda-7`: @Composable RowScope.() -> Unit = {
        Text("Cerrar sesión")
    }

    internal val `lambda-8`: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }
}
