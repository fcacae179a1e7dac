/*
 * Lists the main panel sections in a fixed order, each with a Spanish title; DIVISIONES is titled
 * "Grados/Cursos".
 */
package com.valdaro.xq.ui.main

/** Secciones del panel principal. */
enum class DashboardSection(val title: String) {
    INICIO("Inicio"),
    MATERIAS("Materias"),
    TURNOS("Turnos"),
    DIVISIONES("Grados/Cursos"),
    CURSO("Curso"),
    ALUMNOS("Alumnos"),
    CALIFICACIONES("Calificaciones"),
    EVALUATIVOS_MULTIPLE("Evaluativos de opción múltiple"),
    ASISTENCIA("Asistencia"),
    DOCUMENTOS("Documentos"),
    PIZARRA("Pizarra"),
    CALENDARIO("Calendario"),
    MENSAJES("Mensajes"),
    MAS("Más"),
    MI_CUENTA("Mi cuenta"),
    SUSCRIPCION("Suscripción"),
    SUGERENCIAS("Sugerencias"),
}
