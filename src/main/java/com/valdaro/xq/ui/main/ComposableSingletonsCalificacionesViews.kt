/*
 * Holds fixed Compose slot content (texts, button contents and one icon) as properties of a single
 * object, so each lambda instance is created once and can be passed repeatedly as slot content.
 * The lambdas with a RowScope receiver fit button content slots, and the plain ones fit label,
 * text or icon slots. No state is shared between them, and they can be used in any order.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800

/**
 * Contenido de slots de Composables extraídos de [CalificacionesViews.kt].
 */
@Suppress("ObjectPropertyNaming")
internal object ComposableSingletonsCalificacionesViews {

    /**
     * Fills the available width and centres the dash, so it sits in the middle of whatever width
     * its slot gives it.
     */
    val dashText: @Composable () -> Unit = {
        Text("—", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }

    val cancelarTextButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = Nandu700)
    }

    /**
     * Same text and colour as cancelarTextButtonContent, but kept as a separate lambda instance.
     */
    val cancelarTextButtonAltContent: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = Nandu700)
    }

    /**
     * Uses a red colour and a smaller 13 sp size, which sets this destructive action apart from
     * the Nandu700 cancel texts.
     */
    val eliminarTextButtonContent: @Composable RowScope.() -> Unit = {
        Text("Eliminar evaluativo", color = Color(0xFFB91C1C), fontSize = 13.sp)
    }

    /**
     * The icon has a null contentDescription because the "Guardar notas" text beside it already
     * names the button for accessibility; the 6 dp spacer separates the 18 dp icon from the label.
     */
    val guardarButtonContent: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(
            Iconos.guardar,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(18.dp),
        )
        Spacer(androidx.compose.ui.Modifier.width(6.dp))
        Text("Guardar notas", fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
    }

    val salirTextButtonContent: @Composable RowScope.() -> Unit = {
        Text("← Salir", color = Nandu800, fontWeight = FontWeight.SemiBold)
    }

    /**
     * These texts have no styling of their own, so their colour and size come from the ambient
     * text style of the slot that hosts them.
     */
    val tituloEvaluativoLabel: @Composable () -> Unit = { Text("Título del evaluativo") }
    val ejemploEvaluacionLabel: @Composable () -> Unit = { Text("Ej.: Evaluación Unidad 2") }
    val periodoLectivoLabel: @Composable () -> Unit = { Text("Período lectivo") }
    val ejemploTrimestreLabel: @Composable () -> Unit = { Text("Ej.: 1° trimestre, 2° cuatrimestre") }
    val elegirButtonContent: @Composable RowScope.() -> Unit = { Text("Elegir") }

    /**
     * Unlike the save icon, this one has a contentDescription, since no text accompanies it to
     * tell accessibility services what it does.
     */
    val editarIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Iconos.editar,
            contentDescription = "Cambiar título, fecha o período",
            tint = Nandu700,
        )
    }
}
