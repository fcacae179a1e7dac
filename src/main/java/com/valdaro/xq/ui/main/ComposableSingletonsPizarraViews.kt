/*
 * Holds the fixed composable pieces of the pizarra screen: button labels, field labels, a section
 * title, an error notice, an empty-state message and a loading bar. Each lambda is a val in an
 * object, so it is created once and every caller reuses that same instance. The top-level
 * extension properties return those instances under other names, each with an explicit JVM getter
 * name. The receiver type marks where a piece fits: RowScope ones go in row-based slots such as
 * button content, LazyItemScope ones go in lazy list items, and plain ones go in slots without a
 * receiver.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Contenidos fijos (textos de botones, etiquetas y avisos) de la vista de la pizarra.
object ComposableSingletonsPizarraViews {
    /**
     * Renders nothing, for slots that need a composable value but should show no content.
     */
    internal val emptyContent: @Composable (() -> Unit) = {
    }

    internal val codigoParaAlumnos: @Composable (RowScope.() -> Unit) = {
        Text(text = "Código para alumnos")
    }

    /**
     * Has no receiver, so it matches slot parameters typed as a plain composable function.
     */
    internal val titulo: @Composable (() -> Unit) = {
        Text(text = "Título")
    }

    internal val contenido: @Composable (() -> Unit) = {
        Text(text = "Contenido")
    }

    internal val cancelar: @Composable (RowScope.() -> Unit) = {
        Text(text = "Cancelar")
    }

    /**
     * The typography is read from MaterialTheme when the item composes, so the title follows
     * whatever theme is in effect.
     */
    internal val programadas: @Composable (LazyItemScope.() -> Unit) = {
        Text(text = "Programadas", style = MaterialTheme.typography.titleMedium)
    }

    /**
     * The error color comes from the current color scheme, which sets this notice apart from
     * normal list text.
     */
    internal val errorMensajes: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = "No se pudieron cargar los mensajes programados.",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val actualizar: @Composable (RowScope.() -> Unit) = {
        Text(text = "Actualizar")
    }

    /**
     * fillMaxWidth stretches the bar across the full width of the list item.
     */
    internal val cargando: @Composable (LazyItemScope.() -> Unit) = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val sinPublicaciones: @Composable (LazyItemScope.() -> Unit) = {
        Text(text = "Todavía no hay publicaciones en esta pizarra.")
    }

    internal val verAnteriores: @Composable (RowScope.() -> Unit) = {
        Text(text = "Ver publicaciones anteriores")
    }

    internal val publicarAhora: @Composable (RowScope.() -> Unit) = {
        Text(text = "Publicar ahora")
    }

    internal val eliminar: @Composable (RowScope.() -> Unit) = {
        Text(text = "Eliminar", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Draws the same red label as eliminar but is a separate lambda instance.
     */
    internal val eliminarAlternate: @Composable (RowScope.() -> Unit) = {
        Text(text = "Eliminar", color = MaterialTheme.colorScheme.error)
    }

}

/**
 * Each getter returns the stored lambda itself and builds no new one, so reference identity
 * matches the object's field.
 */
val ComposableSingletonsPizarraViews.codigoParaAlumnosText: @Composable (RowScope.() -> Unit)
    @JvmName("getcodigoParaAlumnosText") get() = codigoParaAlumnos

val ComposableSingletonsPizarraViews.tituloText: @Composable (() -> Unit)
    @JvmName("gettituloText") get() = titulo

val ComposableSingletonsPizarraViews.contenidoText: @Composable (() -> Unit)
    @JvmName("getcontenidoText") get() = contenido

val ComposableSingletonsPizarraViews.cancelarText: @Composable (RowScope.() -> Unit)
    @JvmName("getcancelarText") get() = cancelar

val ComposableSingletonsPizarraViews.programadasTitle: @Composable (LazyItemScope.() -> Unit)
    @JvmName("getprogramadasTitle") get() = programadas

val ComposableSingletonsPizarraViews.errorMensajesText: @Composable (LazyItemScope.() -> Unit)
    @JvmName("geterrorMensajesText") get() = errorMensajes

val ComposableSingletonsPizarraViews.actualizarText: @Composable (RowScope.() -> Unit)
    @JvmName("getactualizarText") get() = actualizar

/**
 * The name differs from its source field cargando; it yields the progress bar, not text.
 */
val ComposableSingletonsPizarraViews.loadingIndicator: @Composable (LazyItemScope.() -> Unit)
    @JvmName("getloadingIndicator") get() = cargando

val ComposableSingletonsPizarraViews.sinPublicacionesText: @Composable (LazyItemScope.() -> Unit)
    @JvmName("getsinPublicacionesText") get() = sinPublicaciones

val ComposableSingletonsPizarraViews.verAnterioresText: @Composable (RowScope.() -> Unit)
    @JvmName("getverAnterioresText") get() = verAnteriores

val ComposableSingletonsPizarraViews.publicarAhoraText: @Composable (RowScope.() -> Unit)
    @JvmName("getpublicarAhoraText") get() = publicarAhora

val ComposableSingletonsPizarraViews.eliminarErrorText: @Composable (RowScope.() -> Unit)
    @JvmName("geteliminarErrorText") get() = eliminar

/**
 * Maps to eliminarAlternate, while eliminarErrorText maps to eliminar.
 */
val ComposableSingletonsPizarraViews.eliminarErrorTextAlternate: @Composable (RowScope.() -> Unit)
    @JvmName("geteliminarErrorTextAlternate") get() = eliminarAlternate
