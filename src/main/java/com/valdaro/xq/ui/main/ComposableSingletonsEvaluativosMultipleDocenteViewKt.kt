/*
 * Supplies fixed Spanish labels as parameterless composables, each emitting one material3 Text
 * with a hard-coded string and no modifier or style, so the caller's layout and theme decide how
 * it looks. Functions declared as RowScope extensions can only be called where a RowScope receiver
 * is in scope, such as a button's content lambda, while the plain ones fit anywhere composable
 * content is accepted. No state is shared and call order does not matter.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun PublicarNotasYResolucionText() {
    Text("Publicar notas y resolución")
}

@Composable
fun PublicarNotasInfoText() {
    Text("Los alumnos que rindieron podrán ver su nota, las respuestas correctas y lo que marcaron. El ingreso al examen se cerrará si todavía está habilitado. Los intentos en curso deben terminar antes de publicar.")
}

@Composable
fun RowScope.PublicarNotasButtonText() {
    Text("Publicar notas")
}

@Composable
fun RowScope.CancelarTextButtonText() {
    Text("Cancelar")
}

@Composable
fun RowScope.VolverAEvaluativosTextButtonText() {
    Text("Volver a evaluativos")
}

@Composable
fun RowScope.ActualizarResultadosTextButtonText() {
    Text("Actualizar resultados")
}

/**
 * Shows the same string as PublicarNotasButtonText, but the two are separate functions, so editing
 * one label leaves the other unchanged.
 */
@Composable
fun RowScope.PublicarNotasConfirmButtonText() {
    Text("Publicar notas")
}

@Composable
fun RowScope.NuevoEvaluativoButtonText() {
    Text("Nuevo evaluativo")
}

@Composable
fun RowScope.ActualizarTextButtonText() {
    Text("Actualizar")
}

@Composable
fun RowScope.ResultadosTextButtonText() {
    Text("Resultados")
}

/**
 * Repeats the string of CancelarTextButtonText; each call site keeps its own function, so the two
 * labels can diverge independently.
 */
@Composable
fun RowScope.CancelarDialogTextButtonText() {
    Text("Cancelar")
}

@Composable
fun RowScope.VolverAEvaluativosDialogTextButtonText() {
    Text("Volver a evaluativos")
}

@Composable
fun TituloText() {
    Text("Título")
}

@Composable
fun DuracionIntentoText() {
    Text("Duración de cada intento (minutos)")
}

@Composable
fun RowScope.HabilitarAhoraButtonText() {
    Text("Habilitar ahora")
}

@Composable
fun RowScope.ProgramarHabilitacionOutlinedButtonText() {
    Text("Programar habilitación")
}

@Composable
fun RowScope.QuitarProgramacionTextButtonText() {
    Text("Quitar programación")
}

@Composable
fun RowScope.QuitarImagenTextButtonText() {
    Text("Quitar imagen")
}

@Composable
fun RowScope.AgregarPreguntaOutlinedButtonText() {
    Text("Agregar pregunta")
}

@Composable
fun RowScope.CerrarEvaluativoOutlinedButtonText() {
    Text("Cerrar evaluativo")
}

@Composable
fun EnunciadoText() {
    Text("Enunciado")
}

@Composable
fun PuntajeDePreguntaText() {
    Text("Puntaje de la pregunta")
}

@Composable
fun RowScope.QuitarTextButtonText() {
    Text("Quitar")
}

@Composable
fun RowScope.AgregarOpcionTextButtonText() {
    Text("Agregar opción")
}

/**
 * Like every RowScope label here, it needs a row receiver and cannot be placed directly inside a
 * Column or other non-row content.
 */
@Composable
fun RowScope.VolverACargarImagenTextButtonText() {
    Text("Volver a cargar la imagen")
}
