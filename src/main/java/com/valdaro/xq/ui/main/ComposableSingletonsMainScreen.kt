/*
 * Holds fixed composable content lambdas for the main screen: button labels, icons, field labels,
 * empty-state texts, the attendance marking buttons and the notice snackbar. Each one lives in a
 * property of a single object, so every read returns the same lambda instance. Callers pass them
 * into Compose slot parameters. The receiver type of each lambda (RowScope, ColumnScope,
 * LazyItemScope or none) decides which slot it fits, for example RowScope for button content and
 * ColumnScope for card content. The properties share no mutable state, but they are initialized in
 * declaration order, which matters only where one lambda refers to another, as with the
 * empty-student card.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valdaro.xq.data.DefaultDataRepository
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu900
import com.valdaro.xq.ui.theme.Nandu950

/**
 * As an object, its properties are built once, on first access, and then reused, so any composable
 * that receives one of these lambdas gets the same instance on every recomposition.
 */
internal object ComposableSingletonsMainScreen {

    /**
     * This has the same text and color as botonCancelarConfirmacion but is a separate instance, so
     * editing one leaves the other dialog's button unchanged.
     */
    val botonCancelarSelectorFecha: @Composable (RowScope.() -> Unit) =
        { Text(text = "Cancelar", color = Nandu700) }

    val botonCancelarConfirmacion: @Composable (RowScope.() -> Unit) =
        { Text(text = "Cancelar", color = Nandu700) }

    val botonDesvincularCuenta: @Composable (RowScope.() -> Unit) =
        { Text(text = "Desvincular") }

    val botonSeleccionar: @Composable (RowScope.() -> Unit) =
        { Text(text = "Seleccionar") }

    /**
     * It has no receiver, so it fits icon slots typed as plain composable lambdas. The content
     * description is what accessibility services announce for the icon.
     */
    val iconoVolverBarraSuperior: @Composable (() -> Unit) =
        { Icon(Iconos.Atras, contentDescription = "Volver") }

    val iconoColumnasVisibles: @Composable (() -> Unit) =
        { Icon(Iconos.Columnas, contentDescription = "Columnas visibles") }

    // Snackbar colors depend on the tone of the notice; plain snackbars fall back to INFO.
    val avisoSegunTono: @Composable ((SnackbarData) -> Unit) = { data ->
        val tono = (data.visuals as? AvisoVisuals)?.tono ?: TonoAviso.INFO
        Snackbar(
            snackbarData = data,
            containerColor = when (tono) {
                // Each tone maps to one fixed container color. The when is used as an expression
                // with no else branch, so a new TonoAviso value will not compile until it gets a
                // branch here.
                TonoAviso.ERROR -> Color(0xFF991B1B)
                TonoAviso.PERFIL -> Color(0xFF78350F)
                // INFO takes the theme color Nandu950. For the action text, only PERFIL gets its
                // own color; every other tone falls back to Nandu200.
                TonoAviso.INFO -> Nandu950
            },
            contentColor = Color.White,
            actionColor = if (tono == TonoAviso.PERFIL) Color(0xFFFDE68A) else Nandu200,
            dismissActionContentColor = Color.White
        )
    }

    val botonVerSuscripcion: @Composable (RowScope.() -> Unit) =
        { Text(text = "Ver suscripción") }

    val botonConfigurarNotas: @Composable (RowScope.() -> Unit) =
        { Text(text = "Configurar notas") }

    /**
     * Card content shown when the course has no students; textoSinAlumnosCargados is a separate wording
     * for the same case.
     */
    val textoSinAlumnosEnCurso: @Composable (ColumnScope.() -> Unit) = {
        Text(
            text = "Todavía no hay alumnos en este curso.",
            color = Nandu900,
            fontSize = 13.sp,
            modifier = Modifier.padding(16.dp)
        )
    }

    /**
     * It has no receiver, so it fits slots typed as a plain composable lambda, such as a label
     * parameter.
     */
    val etiquetaBuscarNombreDni: @Composable (() -> Unit) =
        { Text(text = "Buscar por nombre o DNI") }

    val botonEsOtraPersona: @Composable (RowScope.() -> Unit) =
        { Text(text = "Es otra persona") }

    val botonCalendario: @Composable (RowScope.() -> Unit) =
        { Text(text = "📅 Calendario", color = Nandu900, fontSize = 12.sp) }

    /**
     * The download and upload labels share the 11 sp size, so the two buttons stay visually
     * matched when shown together.
     */
    val botonDescargarPlanilla: @Composable (RowScope.() -> Unit) =
        { Text(text = "⬇ Descargar Planilla", fontSize = 11.sp) }

    val botonCargarPlanilla: @Composable (RowScope.() -> Unit) =
        { Text(text = "⬆ Cargar Planilla", fontSize = 11.sp) }

    /**
     * This is a bold 16 sp heading in Nandu950, typed without a receiver so it fits title slots.
     */
    val tituloVisualizacionColumnas: @Composable (() -> Unit) = {
        Text(
            text = "Configuración de visualización de columnas",
            color = Nandu950,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * textoSinAlumnosCargados is declared further down, but it is read only when this lambda runs during
     * composition, after the whole object has been initialized. Reading it directly in a property
     * initializer above its declaration would see it still unset.
     */
    val tarjetaSinAlumnosCargados: @Composable (LazyItemScope.() -> Unit) = {
        Card(
            modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Nandu50),
            content = textoSinAlumnosCargados
        )
    }

    /**
     * tarjetaSinAlumnosCargados reaches this through its content parameter. The ColumnScope
     * receiver matches the Card content slot, which lays its children out in a column.
     */
    val textoSinAlumnosCargados: @Composable (ColumnScope.() -> Unit) = {
        Text(
            text = "Aún no hay alumnos cargados en el curso. Listo para recibir datos reales.",
            color = Nandu900,
            fontSize = 13.sp,
            modifier = Modifier.padding(16.dp)
        )
    }

    val botonListoColumnas: @Composable (RowScope.() -> Unit) =
        { Text(text = "Listo") }

    /**
     * This and botonColumnasSinDni set Nandu700 text, while botonListoColumnas keeps the button's
     * default content color.
     */
    val botonTodasColumnas: @Composable (RowScope.() -> Unit) =
        { Text(text = "Todas", color = Nandu700) }

    val botonColumnasSinDni: @Composable (RowScope.() -> Unit) =
        { Text(text = "Sin DNI", color = Nandu700) }

    /**
     * The padding is built into the text, so the S/D marker carries its own spacing wherever it is
     * placed.
     */
    val textoDniSinDatos: @Composable (() -> Unit) = {
        Text(
            text = "S/D",
            color = Nandu700,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
        )
    }

    val botonSalirTomaAsistencia: @Composable (RowScope.() -> Unit) =
        { Text(text = "← Salir", color = Nandu800, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }

    val botonAnteriorAlumno: @Composable (RowScope.() -> Unit) =
        { Text(text = "← Anterior", fontSize = 13.sp) }

    val botonSiguienteAlumno: @Composable (RowScope.() -> Unit) =
        { Text(text = "Siguiente →", fontSize = 13.sp) }

    /**
     * The large letter is stacked over a small caption inside the button's row. CenterHorizontally
     * keeps the shorter caption centered under the letter. The text is fixed to white, so it needs
     * a contrasting button container to be visible.
     */
    val botonMarcarPresente: @Composable (RowScope.() -> Unit) = {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "P",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(text = "Presente", color = Color.White, fontSize = 11.sp)
        }
    }

    val botonMarcarAusente: @Composable (RowScope.() -> Unit) = {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "A",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(text = "Ausente", color = Color.White, fontSize = 11.sp)
        }
    }

    /**
     * At 24 sp the two-letter mark is wider than the P and A marks of the neighbouring buttons,
     * and the caption is shortened to Justif.
     */
    val botonMarcarJustificada: @Composable (RowScope.() -> Unit) = {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "AJ",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(text = "Justif.", color = Color.White, fontSize = 11.sp)
        }
    }

    val botonRevisarDesdePrimero: @Composable (RowScope.() -> Unit) =
        { Text(text = "Revisar 1°", fontWeight = FontWeight.SemiBold) }

    val botonGuardarAsistencia: @Composable (RowScope.() -> Unit) =
        { Text(text = "💾 Guardar asistencia", fontSize = 15.sp, fontWeight = FontWeight.Bold) }

    val botonOk: @Composable (RowScope.() -> Unit) =
        { Text(text = "OK") }

    /**
     * The factory passed to viewModel builds a MainScreenViewModel over a new
     * DefaultDataRepository only when no instance is already stored for the current
     * ViewModelStoreOwner. Later recompositions reuse the stored instance.
     */
    val vistaPreviaPantallaPrincipal: @Composable (() -> Unit) = {
        XqDashboardScreen(
            XqDashboardState(true),
            viewModel { MainScreenViewModel(DefaultDataRepository()) }
        )
    }

    val etiquetaCodigoPlanilla: @Composable (() -> Unit) =
        { Text(text = "Código de planilla") }

    val etiquetaPorcentajeAsistencia: @Composable (() -> Unit) =
        { Text(text = "% Asistencia") }
}
