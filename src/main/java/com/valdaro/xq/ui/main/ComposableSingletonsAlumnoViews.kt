/*
 * Holds one fixed composable lambda for each piece of static student-screen content, such as
 * button labels, dialog titles and texts, a field label, empty-list hints and progress bars, and
 * hands each out through an internal getter. Every lambda is created once, when the object
 * initializes, so a getter returns the same instance on every call and a caller that recomposes
 * passes an unchanged reference. The lambdas take no parameters and read no state. The receiver
 * type of each decides where it fits: RowScope for content laid out in a row, such as a Button's
 * content slot; LazyItemScope for items of a lazy list; and a plain receiverless lambda for slots
 * such as a dialog title.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, state-free composable lambdas used by the student screens in AlumnoViews.
internal object `ComposableSingletons$AlumnoViewsKt` {

    /**
     * This is a private var rather than a val, but nothing in this object reassigns it, so the
     * value set at initialization is the one the getter returns; the same holds for every field
     * below.
     */
    private var botonRecibirAvisos: @Composable RowScope.() -> Unit = {
        Text(text = "Recibir avisos")
    }

    private var botonAhoraNoAvisos: @Composable RowScope.() -> Unit = {
        Text(text = "Ahora no")
    }

    /**
     * It has no receiver, so it fits slots that take a plain composable, unlike the RowScope
     * button labels above.
     */
    private var tituloAvisosDePizarras: @Composable () -> Unit = {
        Text(text = "Avisos de tus pizarras")
    }

    private var textoOfrecerAvisos: @Composable () -> Unit = {
        Text(text = "¿Querés recibir una notificación cuando tus docentes publiquen? Podés cambiarlo en Mis pizarras.")
    }

    /**
     * It has the same text as botonSalirTarjetaPizarra but is a separate instance, so editing one
     * label does not change the other.
     */
    private var botonSalirDialogoPizarra: @Composable RowScope.() -> Unit = {
        Text(text = "Salir")
    }

    private var botonCancelarSalirPizarra: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    private var tituloSalirDeLaPizarra: @Composable () -> Unit = {
        Text(text = "Salir de la pizarra")
    }

    private var textoCodigoParaVolver: @Composable () -> Unit = {
        Text(text = "Para volver a entrar vas a necesitar el código vigente de tu docente.")
    }

    private var botonVolverAMisPizarras: @Composable RowScope.() -> Unit = {
        Text(text = "Volver")
    }

    private var botonMiCuenta: @Composable RowScope.() -> Unit = {
        Text(text = "Mi cuenta")
    }

    private var botonActualizarMisPizarras: @Composable RowScope.() -> Unit = {
        Text(text = "Actualizar")
    }

    /**
     * The row holds three children in order: the Iconos.calendario icon at 18 by 18 dp, an 8 dp
     * gap, then the label, so the icon sits left of the text. contentDescription is null because
     * the label beside it already names the button.
     */
    private var botonCalendarioFechasEntregas: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Iconos.calendario,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Calendario: fechas y entregas")
    }

    private var botonCargarDni: @Composable RowScope.() -> Unit = {
        Text(text = "Cargar DNI")
    }

    /**
     * It is a receiverless text, the shape that a Material3 text field label slot expects.
     */
    private var etiquetaCodigoDocente: @Composable () -> Unit = {
        Text(text = "Código de tu docente")
    }

    private var botonUnirmeALaPizarra: @Composable RowScope.() -> Unit = {
        Text(text = "Unirme a la pizarra")
    }

    /**
     * It wraps OpcionDesbloqueoHuella, called with no arguments, so it can be handed to a lazy
     * list as a whole item.
     */
    private var itemDesbloqueoHuella: @Composable LazyItemScope.() -> Unit = {
        OpcionDesbloqueoHuella()
    }

    /**
     * A LinearProgressIndicator given no progress value is indeterminate, so this bar shows that
     * work is ongoing, not how much is done; barraProgresoPizarraAbierta below is an identical
     * copy.
     */
    private var barraProgresoMisPizarras: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    private var botonReintentarMisPizarras: @Composable RowScope.() -> Unit = {
        Text(text = "Reintentar")
    }

    /**
     * Empty-list hints like this one are LazyItemScope lambdas, so each can stand as the only item
     * of a list that has no rows.
     */
    private var indicacionSinPizarras: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Ingresá el código que te dio tu docente para ver sus avisos y entregar trabajos prácticos.")
    }

    private var botonAbrirPizarra: @Composable RowScope.() -> Unit = {
        Text(text = "Abrir pizarra")
    }

    private var botonSalirTarjetaPizarra: @Composable RowScope.() -> Unit = {
        Text(text = "Salir")
    }

    private var botonActualizarPizarra: @Composable RowScope.() -> Unit = {
        Text(text = "Actualizar pizarra")
    }

    private var barraProgresoPizarraAbierta: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    private var indicacionSinPublicaciones: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Todavía no hay publicaciones.")
    }

    private var botonVerPublicacionesAnteriores: @Composable RowScope.() -> Unit = {
        Text(text = "Ver publicaciones anteriores")
    }

    private var indicacionSinTrabajosPracticos: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Todavía no hay trabajos prácticos.")
    }

    private var indicacionSinMaterial: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Todavía no hay material publicado.")
    }

    private var botonAbrirArchivo: @Composable RowScope.() -> Unit = {
        Text(text = "Abrir archivo")
    }

    /**
     * Like the other RowScope labels, this holds text only; the click handler and button styling
     * come from whatever composable receives it.
     */
    private var botonVerEvaluativo: @Composable RowScope.() -> Unit = {
        Text(text = "Ver evaluativo")
    }

    private var tituloCalendario: @Composable () -> Unit = {
        Text(text = "Calendario")
    }

    /**
     * Each getter returns the stored field itself rather than building a new lambda, so repeated
     * calls across recompositions yield an identical reference and Compose can treat that
     * parameter as unchanged.
     */
    internal fun getBotonRecibirAvisos(): @Composable RowScope.() -> Unit {
        return botonRecibirAvisos
    }

    internal fun getBotonAhoraNoAvisos(): @Composable RowScope.() -> Unit {
        return botonAhoraNoAvisos
    }

    internal fun getTituloAvisosDePizarras(): @Composable () -> Unit {
        return tituloAvisosDePizarras
    }

    internal fun getTextoOfrecerAvisos(): @Composable () -> Unit {
        return textoOfrecerAvisos
    }

    internal fun getBotonSalirDialogoPizarra(): @Composable RowScope.() -> Unit {
        return botonSalirDialogoPizarra
    }

    internal fun getBotonCancelarSalirPizarra(): @Composable RowScope.() -> Unit {
        return botonCancelarSalirPizarra
    }

    internal fun getTituloSalirDeLaPizarra(): @Composable () -> Unit {
        return tituloSalirDeLaPizarra
    }

    internal fun getTextoCodigoParaVolver(): @Composable () -> Unit {
        return textoCodigoParaVolver
    }

    internal fun getBotonVolverAMisPizarras(): @Composable RowScope.() -> Unit {
        return botonVolverAMisPizarras
    }

    internal fun getBotonMiCuenta(): @Composable RowScope.() -> Unit {
        return botonMiCuenta
    }

    internal fun getBotonActualizarMisPizarras(): @Composable RowScope.() -> Unit {
        return botonActualizarMisPizarras
    }

    internal fun getBotonCalendarioFechasEntregas(): @Composable RowScope.() -> Unit {
        return botonCalendarioFechasEntregas
    }

    internal fun getBotonCargarDni(): @Composable RowScope.() -> Unit {
        return botonCargarDni
    }

    internal fun getEtiquetaCodigoDocente(): @Composable () -> Unit {
        return etiquetaCodigoDocente
    }

    internal fun getBotonUnirmeALaPizarra(): @Composable RowScope.() -> Unit {
        return botonUnirmeALaPizarra
    }

    internal fun getItemDesbloqueoHuella(): @Composable LazyItemScope.() -> Unit {
        return itemDesbloqueoHuella
    }

    internal fun getBarraProgresoMisPizarras(): @Composable LazyItemScope.() -> Unit {
        return barraProgresoMisPizarras
    }

    internal fun getBotonReintentarMisPizarras(): @Composable RowScope.() -> Unit {
        return botonReintentarMisPizarras
    }

    internal fun getIndicacionSinPizarras(): @Composable LazyItemScope.() -> Unit {
        return indicacionSinPizarras
    }

    internal fun getBotonAbrirPizarra(): @Composable RowScope.() -> Unit {
        return botonAbrirPizarra
    }

    internal fun getBotonSalirTarjetaPizarra(): @Composable RowScope.() -> Unit {
        return botonSalirTarjetaPizarra
    }

    internal fun getBotonActualizarPizarra(): @Composable RowScope.() -> Unit {
        return botonActualizarPizarra
    }

    internal fun getBarraProgresoPizarraAbierta(): @Composable LazyItemScope.() -> Unit {
        return barraProgresoPizarraAbierta
    }

    internal fun getIndicacionSinPublicaciones(): @Composable LazyItemScope.() -> Unit {
        return indicacionSinPublicaciones
    }

    internal fun getBotonVerPublicacionesAnteriores(): @Composable RowScope.() -> Unit {
        return botonVerPublicacionesAnteriores
    }

    internal fun getIndicacionSinTrabajosPracticos(): @Composable LazyItemScope.() -> Unit {
        return indicacionSinTrabajosPracticos
    }

    internal fun getIndicacionSinMaterial(): @Composable LazyItemScope.() -> Unit {
        return indicacionSinMaterial
    }

    internal fun getBotonAbrirArchivo(): @Composable RowScope.() -> Unit {
        return botonAbrirArchivo
    }

    internal fun getBotonVerEvaluativo(): @Composable RowScope.() -> Unit {
        return botonVerEvaluativo
    }

    /**
     * This is the last getter. New static content needs a field initialized above and a matching
     * getter here, with the field kept private so its reference cannot be swapped from outside the
     * object.
     */
    internal fun getTituloCalendario(): @Composable () -> Unit {
        return tituloCalendario
    }
}
