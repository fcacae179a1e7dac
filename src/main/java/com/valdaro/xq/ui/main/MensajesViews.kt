/*
 * Top-level composable lambdas that supply fixed Spanish texts and list items for other screens'
 * slots; each is built once, so every use passes the same lambda instance. The receiver types
 * match their slots: plain for text field labels, RowScope for button content, LazyItemScope for
 * lazy list items.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800

internal val labelCorreoPago: @Composable () -> Unit = {
    Text("Correo electrónico para el pago")
}

internal val textoVerificarPago: @Composable RowScope.() -> Unit = {
    Text("Verificar pago", fontSize = 12.sp)
}

/**
 * Only delegates to ResumenAntesDePagar so it can be passed directly to a LazyColumn item.
 */
internal val itemResumenAntesDePagar: @Composable LazyItemScope.() -> Unit = { ResumenAntesDePagar() }

/**
 * Uses the same red literal as textoEliminar, while the other button texts take theme colors.
 */
internal val textoCancelarDebito: @Composable RowScope.() -> Unit = {
    Text("Cancelar débito automático", color = Color(0xFFB91C1C), fontSize = 12.sp)
}

internal val itemDatosProveedor: @Composable LazyItemScope.() -> Unit = { DatosProveedor() }

/**
 * Unlike the other button texts, it keeps the default font size.
 */
internal val textoCancelar: @Composable RowScope.() -> Unit = { Text("Cancelar", color = Nandu700) }

internal val textoPublicar: @Composable RowScope.() -> Unit = {
    Text("Publicar", color = Nandu700, fontSize = 12.sp)
}

internal val labelTituloDocumento: @Composable () -> Unit = { Text("Título o descripción del documento") }

internal val placeholderTituloDocumento: @Composable () -> Unit = { Text("Ej: Guía de TP N° 1, Programa...") }

internal val textoEliminar: @Composable RowScope.() -> Unit = {
    Text("Eliminar", color = Color(0xFFB91C1C), fontSize = 12.sp)
}

internal val textoAbrir: @Composable RowScope.() -> Unit = {
    Text("Abrir", color = Nandu800, fontSize = 12.sp)
}
