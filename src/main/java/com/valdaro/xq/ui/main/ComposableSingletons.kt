/*
 * Holds fixed pieces of Compose UI for the calendar views as lambda values, so each lambda is
 * built once and the same instance is passed on every recomposition. Lambdas with a LazyItemScope
 * receiver emit lazy list items, and those with a RowScope receiver emit row content such as
 * Material3 button labels. Receiverless lambdas fit any slot that takes a plain composable. None
 * reads state or parameters, so their output never changes.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950

/**
 * This object has a single instance, and the nested CalendarioViewsKt object sets all its vals on
 * its own first access.
 */
internal object ComposableSingletons {
    // Contenidos composables fijos que comparten las vistas del calendario.
    object CalendarioViewsKt {

        /**
         * No progress value is passed, so the bar is indeterminate, and it is stretched across the
         * full item width.
         */
        internal val barraProgresoCalendario: @Composable LazyItemScope.() -> Unit = {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = Nandu600,
            )
        }

        internal val botonReintentarCalendario: @Composable RowScope.() -> Unit = {
            Text("Reintentar", color = Nandu700)
        }

        /**
         * This is a lazy list item with smaller 13.sp text in grisTexto, saying there are no dates
         * on the day.
         */
        internal val indicacionSinFechasDelDia: @Composable LazyItemScope.() -> Unit = {
            Text(
                "No hay fechas este día.",
                color = grisTexto,
                fontSize = 13.sp,
            )
        }

        // El icono "siguiente" reflejado en horizontal sirve de flecha hacia atrás.
        internal val iconoMesAnterior: @Composable () -> Unit = {
            Icon(
                Iconos.siguiente,
                contentDescription = "Mes anterior",
                modifier = Modifier.scale(-1f, 1f),
                tint = Nandu700,
            )
        }

        /**
         * This uses the same icon as iconoMesAnterior but is not mirrored, so the two arrows
         * point opposite ways.
         */
        internal val iconoMesSiguiente: @Composable () -> Unit = {
            Icon(
                Iconos.siguiente,
                contentDescription = "Mes siguiente",
                tint = Nandu700,
            )
        }

        internal val botonHoyCalendario: @Composable RowScope.() -> Unit = {
            Text("Hoy", color = Nandu700)
        }

        internal val botonActualizarCalendario: @Composable RowScope.() -> Unit = {
            Text("Actualizar", color = Nandu700)
        }

        /**
         * This label and botonVerTrabajoPractico are SemiBold, which sets them apart from the plain
         * Nandu700 labels.
         */
        internal val botonEntrarALaClase: @Composable RowScope.() -> Unit = {
            Text(
                "Entrar a la clase",
                color = Nandu700,
                fontWeight = FontWeight.SemiBold,
            )
        }

        internal val botonVerTrabajoPractico: @Composable RowScope.() -> Unit = {
            Text(
                "Ver trabajo práctico",
                color = Nandu700,
                fontWeight = FontWeight.SemiBold,
            )
        }

        internal val botonEditarFecha: @Composable RowScope.() -> Unit = {
            Text("Editar", color = Nandu700)
        }

        /**
         * This is the only label drawn in rojoTexto, while the others use Nandu700 or no colour at
         * all.
         */
        internal val botonEliminarFecha: @Composable RowScope.() -> Unit = {
            Text("Eliminar", color = rojoTexto)
        }

        internal val botonQuitarFechaFin: @Composable RowScope.() -> Unit = {
            Text("Quitar", color = Nandu700)
        }

        /**
         * No colour is given, so the text takes the content colour of whatever slot hosts it, as
         * botonListoSelectorHora also does.
         */
        internal val botonElegirFormularioFecha: @Composable RowScope.() -> Unit = {
            Text("Elegir")
        }

        internal val botonCancelarSelectorFecha: @Composable RowScope.() -> Unit = {
            Text("Cancelar", color = Nandu700)
        }

        internal val botonQuitarHora: @Composable RowScope.() -> Unit = {
            Text("Quitar", color = Nandu700)
        }

        /**
         * Unlike the RowScope labels, this text has no receiver and is Bold in Nandu950.
         */
        internal val tituloSelectorHora: @Composable () -> Unit = {
            Text("Hora", color = Nandu950, fontWeight = FontWeight.Bold)
        }

        internal val botonListoSelectorHora: @Composable RowScope.() -> Unit = {
            Text("Listo")
        }

        internal val botonCancelarSelectorHora: @Composable RowScope.() -> Unit = {
            Text("Cancelar", color = Nandu700)
        }

        // Contenido vacío.
        internal val vacioCalendario: @Composable () -> Unit = {}

        /**
         * These three receiverless texts show fixed strings and are not bound to any value the
         * user types.
         */
        internal val etiquetaTituloFecha: @Composable () -> Unit = {
            Text("Título")
        }

        internal val ejemploTituloFecha: @Composable () -> Unit = {
            Text("Evaluación de la Unidad 2")
        }

        internal val etiquetaDetalleFecha: @Composable () -> Unit = {
            Text("Detalle (opcional)")
        }

        /**
         * This label has the same content as botonCancelarSelectorFecha and botonCancelarSelectorHora, but each is
         * a distinct instance, so changing one leaves the others as they are.
         */
        internal val botonCancelarFormularioFecha: @Composable RowScope.() -> Unit = {
            Text("Cancelar", color = Nandu700)
        }
    }
}
