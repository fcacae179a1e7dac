/*
 * Holds fixed button and label texts as composable lambdas stored once at top level, so every
 * caller passing one as a slot gets the same instance. Those with a RowScope receiver fit button
 * content slots, which lay their children out in a row. The plain ones fit label slots such as a
 * text field's label. None takes arguments or state, so each text and color never changes.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950

/**
 * Gives no color, so the text takes the content color supplied by the enclosing button.
 */
val siguienteButton: @Composable (RowScope.() -> Unit) = {
    Text(text = "Siguiente")
}

val cancelarButton: @Composable (RowScope.() -> Unit) = {
    Text(text = "Cancelar", color = Nandu700)
}

val horaLabel: @Composable (() -> Unit) = {
    Text(text = "Hora", color = Nandu950, fontWeight = FontWeight.Bold)
}

val listoButton: @Composable (RowScope.() -> Unit) = {
    Text(text = "Listo")
}

val cancelarDialogButton: @Composable (RowScope.() -> Unit) = {
    Text(text = "Cancelar", color = Nandu700)
}

/**
 * The asterisk is literal label text; this lambda checks nothing about the field.
 */
val tituloLabel: @Composable (() -> Unit) = {
    Text(text = "Título *")
}

val consignaLabel: @Composable (() -> Unit) = {
    Text(text = "Consigna")
}

val cancelarSheetButton: @Composable (RowScope.() -> Unit) = {
    Text(text = "Cancelar", color = Nandu700)
}

/**
 * This and the next four share the 12.sp size; the two removal actions differ only in using
 * RedText instead of Nandu700.
 */
val verCalendarioButton: @Composable (RowScope.() -> Unit) = {
    Text(text = "Ver en el calendario", color = Nandu700, fontSize = 12.sp)
}

val verFotosButton: @Composable (RowScope.() -> Unit) = {
    Text(text = "Ver fotos y corrección", color = Nandu700, fontSize = 12.sp)
}

val retirarEntregaButton: @Composable (RowScope.() -> Unit) = {
    Text(text = "Retirar entrega", color = RedText, fontSize = 12.sp)
}

val publicarButton: @Composable (RowScope.() -> Unit) = {
    Text(text = "Publicar ahora", color = Nandu700, fontSize = 12.sp)
}

val eliminarButton: @Composable (RowScope.() -> Unit) = {
    Text(text = "Eliminar", color = RedText, fontSize = 12.sp)
}
