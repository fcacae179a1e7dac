/*
 * Drives the calendar and the course board through the UI as a signed-in teacher, using the Xq
 * helper for setup, taps, text entry and waits. Each test starts from xq.limpiar and ends with
 * xq.cerrar. ingresarDocente seeds the teacher account, opens the activity and signs in before any
 * screen is reached.
 */
package com.valdaro.xq.ui.main

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The calendar (I1) and the course information (I2), from MainActivity's screens. No size
 * qualifier: with one, a dialog holding a text field never idles under Robolectric (its issue 8460).
 */
@RunWith(RobolectricTestRunner::class)
class CalendarioTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val xq = Xq(compose)

    @Before
    fun limpiar() = xq.limpiar()

    @After
    fun cerrar() { xq.cerrar() }

    /**
     * Returns the first visible text shaped like a capitalized word, " de " and four digits, which
     * is how the month header reads; first throws NoSuchElementException when no such text is on
     * screen.
     */
    private fun mes() = xq.textos().first { Regex("^\\p{Lu}\\p{Ll}+ de \\d{4}$").matches(it) }

    private fun ingresarDocente() {
        xq.docente("ana@escuela.edu.ar", "Ana Pérez")
        xq.abrir()
        xq.ingresar("ana@escuela.edu.ar")
    }

    /** I1: a date is added on the chosen day, edited and deleted; the month moves back, forth and to today. */
    @Test
    fun fechaAgregadaEditadaYBorradaMesesYHoy() {
        ingresarDocente()
        xq.tocar("Calendario")
        xq.tocar("Nueva fecha")
        xq.escribir("Título", "Prueba de lengua")
        xq.tocar("Guardar")
        xq.buscar("Prueba de lengua")
        xq.tocar("Editar")
        compose.onNode(hasSetTextAction() and hasText("Prueba de lengua")).performTextReplacement("Prueba de historia")
        xq.tocar("Guardar")
        xq.buscar("Prueba de historia")
        xq.noVe("Prueba de lengua")
        xq.tocar("Eliminar")
        // The label appears twice, on the date's action and in its confirmation, so the second tap
        // confirms the deletion.
        xq.tocar("Eliminar")
        xq.noVe("Prueba de historia")
        xq.espera("No hay fechas este día.")

        // Scrolls the list back to its first item so the month header is in the tree before mes()
        // reads it; otherwise mes() may find no header.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        val actual = mes()
        compose.onNode(hasContentDescription("Mes anterior")).performClick()
        compose.waitForIdle()
        assertNotEquals(actual, mes())
        // Two forward taps from the previous month land one month past the starting one, so the
        // header must again differ from the recorded one.
        repeat(2) { compose.onNode(hasContentDescription("Mes siguiente")).performClick() }
        compose.waitForIdle()
        assertNotEquals(actual, mes())
        // Hoy returns to the current month, whose header must equal the one recorded before
        // navigating.
        xq.tocar("Hoy")
        xq.espera(actual)
    }

    /** I2: the course's text and a weekly schedule are saved from the board and shown. */
    @Test
    fun informacionDelCursoTextoYHorario() {
        ingresarDocente()
        xq.tocar("Pizarra")
        xq.tocar("Editar")
        compose.onNode(hasSetTextAction()).performTextInput("Traer carpeta y calculadora")
        xq.tocar("Guardar")
        xq.buscar("Traer carpeta y calculadora")
        xq.tocar("Agregar horario")
        xq.escribir("Asignatura", "Matemática")
        xq.tocar("Lun")
        xq.escribir("Desde (HH:MM)", "08:00")
        xq.escribir("Hasta (HH:MM)", "09:00")
        // Dates come from the day of the run, and LocalDate.toString gives the yyyy-MM-dd form
        // these fields ask for.
        val hoy = LocalDate.now()
        xq.escribir("Primer día (AAAA-MM-DD)", hoy.toString())
        xq.escribir("Se repite hasta (AAAA-MM-DD)", hoy.plusDays(30).toString())
        xq.tocar("Guardar")
        // The saved schedule is listed as subject, full weekday name and time range, so the Lun
        // chip must have stored Monday.
        xq.buscar("Matemática · Lunes · 08:00–09:00")
    }
}
