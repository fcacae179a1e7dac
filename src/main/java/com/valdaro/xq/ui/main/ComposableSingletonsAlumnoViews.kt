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
     * Each lambda here captures no state, so one instance can serve every call site and
     * recomposition. Anything that needs a parameter or remembered value cannot be added here.
     */
    private var `lambda$349221841`: @Composable RowScope.() -> Unit = {
        Text(text = "Recibir avisos")
    }

    private var `lambda$759832207`: @Composable RowScope.() -> Unit = {
        Text(text = "Ahora no")
    }

    /**
     * Plain () -> Unit lambdas fit title or text slots, while the RowScope ones fit button
     * content. Swapping them does not compile.
     */
    private var `lambda$2074176746`: @Composable () -> Unit = {
        Text(text = "Avisos de tus pizarras")
    }

    /**
     * The prompt points the student to Mis pizarras for changing this choice, so it must match
     * that screen's title.
     */
    private var `lambda$131998281`: @Composable () -> Unit = {
        Text(text = "¿Querés recibir una notificación cuando tus docentes publiquen? Podés cambiarlo en Mis pizarras.")
    }

    private var `lambda$1837044150`: @Composable RowScope.() -> Unit = {
        Text(text = "Salir")
    }

    private var `lambda$1363808500`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    private var `lambda$_1587187057`: @Composable () -> Unit = {
        Text(text = "Salir de la pizarra")
    }

    private var `lambda$_1823804882`: @Composable () -> Unit = {
        Text(text = "Para volver a entrar vas a necesitar el código vigente de tu docente.")
    }

    private var `lambda$1197097601`: @Composable RowScope.() -> Unit = {
        Text(text = "Volver")
    }

    private var `lambda$1072889512`: @Composable RowScope.() -> Unit = {
        Text(text = "Mi cuenta")
    }

    private var `lambda$625737672`: @Composable RowScope.() -> Unit = {
        Text(text = "Actualizar")
    }

    /**
     * The icon has no content description because the text beside it already names the action, so
     * screen readers skip the icon instead of announcing it twice.
     */
    private var `lambda$326148104`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Iconos.calendario,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Calendario: fechas y entregas")
    }

    private var `lambda$_736688053`: @Composable RowScope.() -> Unit = {
        Text(text = "Cargar DNI")
    }

    private var `lambda$_960625335`: @Composable () -> Unit = {
        Text(text = "Código de tu docente")
    }

    private var `lambda$1838656179`: @Composable RowScope.() -> Unit = {
        Text(text = "Unirme a la pizarra")
    }

    /**
     * This is only shareable because OpcionDesbloqueoHuella takes no arguments. If it ever needs
     * one, move the call back to its call site.
     */
    private var `lambda$_1281129631`: @Composable LazyItemScope.() -> Unit = {
        OpcionDesbloqueoHuella()
    }

    /**
     * The receiver is LazyItemScope, so this only fits an item slot of a lazy list, not a plain
     * Column.
     */
    private var `lambda$_1788396760`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    private var `lambda$_1133463081`: @Composable RowScope.() -> Unit = {
        Text(text = "Reintentar")
    }

    private var `lambda$_1906033529`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Ingresá el código que te dio tu docente para ver sus avisos y entregar trabajos prácticos.")
    }

    private var `lambda$780016159`: @Composable RowScope.() -> Unit = {
        Text(text = "Abrir pizarra")
    }

    /**
     * This duplicates the earlier "Salir" button label as its own instance, with the same identity
     * rule as the progress bars.
     */
    private var `lambda$438527666`: @Composable RowScope.() -> Unit = {
        Text(text = "Salir")
    }

    private var `lambda$222046749`: @Composable RowScope.() -> Unit = {
        Text(text = "Actualizar pizarra")
    }

    /**
     * Same content as the other progress-bar item, but a separate instance. Each getter keeps
     * returning its own object, so the two are not interchangeable by identity.
     */
    private var `lambda$906107158`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    private var `lambda$_1327474681`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Todavía no hay publicaciones.")
    }

    private var `lambda$_1889362925`: @Composable RowScope.() -> Unit = {
        Text(text = "Ver publicaciones anteriores")
    }

    private var `lambda$879942590`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Todavía no hay trabajos prácticos.")
    }

    private var `lambda$_1467294273`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Todavía no hay material publicado.")
    }

    private var `lambda$_1208873053`: @Composable RowScope.() -> Unit = {
        Text(text = "Abrir archivo")
    }

    private var `lambda$1005533472`: @Composable RowScope.() -> Unit = {
        Text(text = "Ver evaluativo")
    }

    private var `lambda$1965043608`: @Composable () -> Unit = {
        Text(text = "Calendario")
    }

    /**
     * Every getter returns the same stored instance on each call. Callers that receive an
     * identical lambda see an unchanged parameter, which lets Compose skip them.
     */
    internal fun `getLambda$349221841`(): @Composable RowScope.() -> Unit {
        return `lambda$349221841`
    }

    internal fun `getLambda$759832207`(): @Composable RowScope.() -> Unit {
        return `lambda$759832207`
    }

    internal fun `getLambda$2074176746`(): @Composable () -> Unit {
        return `lambda$2074176746`
    }

    internal fun `getLambda$131998281`(): @Composable () -> Unit {
        return `lambda$131998281`
    }

    internal fun `getLambda$1837044150`(): @Composable RowScope.() -> Unit {
        return `lambda$1837044150`
    }

    internal fun `getLambda$1363808500`(): @Composable RowScope.() -> Unit {
        return `lambda$1363808500`
    }

    internal fun `getLambda$_1587187057`(): @Composable () -> Unit {
        return `lambda$_1587187057`
    }

    internal fun `getLambda$_1823804882`(): @Composable () -> Unit {
        return `lambda$_1823804882`
    }

    internal fun `getLambda$1197097601`(): @Composable RowScope.() -> Unit {
        return `lambda$1197097601`
    }

    internal fun `getLambda$1072889512`(): @Composable RowScope.() -> Unit {
        return `lambda$1072889512`
    }

    internal fun `getLambda$625737672`(): @Composable RowScope.() -> Unit {
        return `lambda$625737672`
    }

    internal fun `getLambda$326148104`(): @Composable RowScope.() -> Unit {
        return `lambda$326148104`
    }

    internal fun `getLambda$_736688053`(): @Composable RowScope.() -> Unit {
        return `lambda$_736688053`
    }

    internal fun `getLambda$_960625335`(): @Composable () -> Unit {
        return `lambda$_960625335`
    }

    internal fun `getLambda$1838656179`(): @Composable RowScope.() -> Unit {
        return `lambda$1838656179`
    }

    internal fun `getLambda$_1281129631`(): @Composable LazyItemScope.() -> Unit {
        return `lambda$_1281129631`
    }

    internal fun `getLambda$_1788396760`(): @Composable LazyItemScope.() -> Unit {
        return `lambda$_1788396760`
    }

    internal fun `getLambda$_1133463081`(): @Composable RowScope.() -> Unit {
        return `lambda$_1133463081`
    }

    internal fun `getLambda$_1906033529`(): @Composable LazyItemScope.() -> Unit {
        return `lambda$_1906033529`
    }

    internal fun `getLambda$780016159`(): @Composable RowScope.() -> Unit {
        return `lambda$780016159`
    }

    internal fun `getLambda$438527666`(): @Composable RowScope.() -> Unit {
        return `lambda$438527666`
    }

    internal fun `getLambda$222046749`(): @Composable RowScope.() -> Unit {
        return `lambda$222046749`
    }

    internal fun `getLambda$906107158`(): @Composable LazyItemScope.() -> Unit {
        return `lambda$906107158`
    }

    internal fun `getLambda$_1327474681`(): @Composable LazyItemScope.() -> Unit {
        return `lambda$_1327474681`
    }

    internal fun `getLambda$_1889362925`(): @Composable RowScope.() -> Unit {
        return `lambda$_1889362925`
    }

    internal fun `getLambda$879942590`(): @Composable LazyItemScope.() -> Unit {
        return `lambda$879942590`
    }

    internal fun `getLambda$_1467294273`(): @Composable LazyItemScope.() -> Unit {
        return `lambda$_1467294273`
    }

    internal fun `getLambda$_1208873053`(): @Composable RowScope.() -> Unit {
        return `lambda$_1208873053`
    }

    internal fun `getLambda$1005533472`(): @Composable RowScope.() -> Unit {
        return `lambda$1005533472`
    }

    internal fun `getLambda$1965043608`(): @Composable () -> Unit {
        return `lambda$1965043608`
    }
}
