/*
 * Holds fixed Compose content lambdas that render one Spanish `Text` apiece, for the
 * course-information screens: buttons for schedules, documents, calendar links and reminders, plus
 * field labels and example hints. The ones typed `RowScope.() -> Unit` fit Material3 button
 * content slots, and the plain `() -> Unit` ones fit slots such as text-field labels and
 * placeholders or dialog titles and bodies. Keeping them as top-level values means callers pass
 * the same lambda instance on every recomposition. None of them holds state or takes parameters.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950

/**
 * Passes no color, so the text takes the content color supplied by the enclosing button, unlike
 * the `Nandu700` cancel beside it.
 */
@Suppress("unused")
internal val botonConfirmarEliminarHorario: @Composable RowScope.() -> Unit = { 
    Text("Eliminar")
}

@Suppress("unused")
internal val botonCancelarEliminarHorario: @Composable RowScope.() -> Unit = { 
    Text("Cancelar", color = Nandu700)
}

@Suppress("unused")
internal val botonReintentarInformacionCurso: @Composable RowScope.() -> Unit = { 
    Text("Reintentar", color = Nandu700)
}

@Suppress("unused")
internal val botonEntrarALaClaseHoy: @Composable RowScope.() -> Unit = { 
    Text("Entrar a la clase")
}

/**
 * Sets `FontWeight.SemiBold` as well as `Nandu700`, making this label heavier than the other
 * colored button labels here.
 */
@Suppress("unused")
internal val botonSincronizarGoogleCalendar: @Composable RowScope.() -> Unit = { 
    Text(text = "Sincronizar con Google Calendar", color = Nandu700, fontWeight = FontWeight.SemiBold)
}

@Suppress("unused")
internal val botonEntrarALaClaseProxima: @Composable RowScope.() -> Unit = { 
    Text(text = "Entrar a la clase", color = Nandu700)
}

@Suppress("unused")
internal val botonAgregarHorarioGoogleCalendar: @Composable RowScope.() -> Unit = { 
    Text("Agregar a Google Calendar", color = Nandu700)
}

@Suppress("unused")
internal val botonEditarInformacionCurso: @Composable RowScope.() -> Unit = { 
    Text("Editar", color = Nandu700)
}

/**
 * `rojoTexto` is not imported, so it resolves from this same package; the document delete button
 * below uses it too.
 */
@Suppress("unused")
internal val botonEliminarHorario: @Composable RowScope.() -> Unit = { 
    Text("Eliminar", color = rojoTexto)
}

@Suppress("unused")
internal val botonAgregarHorario: @Composable RowScope.() -> Unit = { 
    Text("Agregar horario", color = Nandu700)
}

/**
 * Uses `Nandu950` with bold weight, the only title-style text here, so it suits a dialog title
 * slot rather than a button row.
 */
@Suppress("unused")
internal val tituloGenerarOtroEnlace: @Composable () -> Unit = { 
    Text(text = "Generar otro enlace", color = Nandu950, fontWeight = FontWeight.Bold)
}

/**
 * Only renders the warning; nothing here revokes the link, and the color comes from the
 * surrounding content color.
 */
@Suppress("unused")
internal val textoEnlaceActualCaduca: @Composable () -> Unit = { 
    Text("El enlace actual deja de andar: donde lo hayas agregado, los horarios dejan de actualizarse. Después agregá el nuevo.")
}

@Suppress("unused")
internal val botonGenerarOtroEnlace: @Composable RowScope.() -> Unit = { 
    Text("Generar otro")
}

@Suppress("unused")
internal val botonCancelarGenerarEnlace: @Composable RowScope.() -> Unit = { 
    Text("Cancelar", color = Nandu700)
}

@Suppress("unused")
internal val botonReintentarEnlaceCalendario: @Composable RowScope.() -> Unit = { 
    Text("Reintentar", color = Nandu700)
}

@Suppress("unused")
internal val botonAbrirGoogleCalendar: @Composable RowScope.() -> Unit = { 
    Text("Abrir Google Calendar")
}

@Suppress("unused")
internal val botonLoCompartiGenerarOtro: @Composable RowScope.() -> Unit = { 
    Text(text = "Lo compartí: generar otro enlace", color = Nandu700)
}

/**
 * Takes no `RowScope` receiver, so it cannot be passed where button content is expected, only into
 * plain composable slots.
 */
@Suppress("unused")
internal val etiquetaAsignaturaHorario: @Composable () -> Unit = { 
    Text("Asignatura")
}

@Suppress("unused")
internal val etiquetaEnlaceDeLaClase: @Composable () -> Unit = { 
    Text("Enlace de la clase")
}

/**
 * The literal ends in an ellipsis character and is shown as example text only; nothing here checks
 * or opens a link.
 */
@Suppress("unused")
internal val ejemploEnlaceMeet: @Composable () -> Unit = { 
    Text("https://meet.google.com/…")
}

@Suppress("unused")
internal val etiquetaAulaOLugar: @Composable () -> Unit = { 
    Text("Aula o lugar (opcional)")
}

@Suppress("unused")
internal val ejemploAulaOLugar: @Composable () -> Unit = { 
    Text("Por ejemplo: Aula 12")
}

@Suppress("unused")
internal val botonCancelarHorario: @Composable RowScope.() -> Unit = { 
    Text("Cancelar", color = Nandu700)
}

@Suppress("unused")
internal val botonAbrirDocumento: @Composable RowScope.() -> Unit = { 
    Text("Abrir", color = Nandu700)
}

@Suppress("unused")
internal val botonEliminarDocumento: @Composable RowScope.() -> Unit = { 
    Text("Eliminar", color = rojoTexto)
}

@Suppress("unused")
internal val botonSubirDocumento: @Composable RowScope.() -> Unit = { 
    Text("Subir documento", color = Nandu700)
}

@Suppress("unused")
internal val etiquetaTituloDocumento: @Composable () -> Unit = { 
    Text("Título")
}

@Suppress("unused")
internal val ejemploTituloDocumento: @Composable () -> Unit = { 
    Text("Por ejemplo: Programa de la materia")
}

@Suppress("unused")
internal val botonCancelarSubirDocumento: @Composable RowScope.() -> Unit = { 
    Text("Cancelar", color = Nandu700)
}

/**
 * Plain slot text; whatever choice it labels is decided and stored by its caller.
 */
@Suppress("unused")
internal val opcionDocumentoTodoElCurso: @Composable () -> Unit = { 
    Text("Para todo el curso")
}

@Suppress("unused")
internal val botonCancelarTextoInformacion: @Composable RowScope.() -> Unit = { 
    Text("Cancelar", color = Nandu700)
}

@Suppress("unused")
internal val botonConfigurarAviso: @Composable RowScope.() -> Unit = { 
    Text("Configurar", color = Nandu700)
}

@Suppress("unused")
internal val etiquetaHorasAntes: @Composable () -> Unit = { 
    Text("Horas antes")
}

/**
 * The hint mentions a decimal comma in 1,5 and an upper limit of 72 hours, but parsing and limit
 * checks happen wherever the entered value is read, not here.
 */
@Suppress("unused")
internal val ejemploHorasAntes: @Composable () -> Unit = { 
    Text("Por ejemplo 3, o 1,5 para una hora y media (hasta 72).")
}

/**
 * Same text and color as the other cancel labels, but kept as a separate value for the reminder
 * dialog.
 */
@Suppress("unused")
internal val botonCancelarAviso: @Composable RowScope.() -> Unit = { 
    Text("Cancelar", color = Nandu700)
}
