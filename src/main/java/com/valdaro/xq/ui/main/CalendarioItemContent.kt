/*
 * Renders one calendar entry of a lazy list: the element at index goes to TarjetaCalendario, and
 * each callback is bound to that element so the card's handlers take no arguments.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.CalendarioItemContent(
    index: Int,
    items: List<ElementoCalendario>,
    estado: EstadoCalendario,
    etiqueta: (CursoDestinoOption) -> String,
    esAlumno: Boolean,
    puedeEditar: Boolean,
    ahora: Long,
    onEditar: (ElementoCalendario) -> Unit,
    onEliminar: (ElementoCalendario) -> Unit,
    onAbrirTrabajo: (ElementoCalendario) -> Unit,
    onAbrirClase: (ElementoCalendario) -> Unit
) {
    // Throws IndexOutOfBoundsException when index falls outside items.
    val elemento = items[index]
    // General elements get the label "General"; others get a course label only while estado.curso
    // is null and their own curso is set.
    TarjetaCalendario(
        elemento = elemento,
        etiquetaCurso = if (elemento.general) {
            "General"
        } else if (estado.curso == null) {
            elemento.curso?.let(etiqueta)
        } else {
            null
        },
        esAlumno = esAlumno,
        puedeEditar = puedeEditar,
        guardando = estado.guardando,
        ahora = ahora,
        onEditar = { onEditar(elemento) },
        onEliminar = { onEliminar(elemento) },
        onAbrirTrabajo = { onAbrirTrabajo(elemento) },
        onAbrirClase = { onAbrirClase(elemento) }
    )
}
