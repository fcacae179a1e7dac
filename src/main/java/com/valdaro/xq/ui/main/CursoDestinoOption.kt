/*
 * Describes one course target (institucion, turno, division, optional section) and derives display
 * labels, an identity key and notification topics through FcmCourseManager. divisionLabel joins
 * division and section without repeating: normalizeDivision strips quotes and dashes and collapses
 * spaces before the two are compared. notificationTopics covers both the bare division and its
 * label, with duplicates removed.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.fcm.FcmCourseManager

data class CursoDestinoOption(
    val institucion: String,
    val turno: String,
    val division: String,
    val divisionSeccion: String = "",
    val pizarraId: String? = null,
) {
    val topic: String get() = FcmCourseManager.buildCourseTopic(institucion, turno, division)
    val divisionLabel: String
        get() {
            val seccionLimpia = divisionSeccion.trim()
            if (seccionLimpia.isEmpty()) return division
            val divisionBase = normalizeDivision(division)
            val seccionNormalizada = normalizeDivision(seccionLimpia)
            // Equal normalized values keep the division. A section starting with the division plus
            // a space is shown alone. Otherwise both are joined, as "1" and "B" give "1 B".
            return when {
                seccionNormalizada == divisionBase -> division
                seccionNormalizada.startsWith("$divisionBase ") -> seccionLimpia
                else -> "$division $seccionLimpia"
            }
        }
    val notificationDivisions: List<String> get() = listOf(division, divisionLabel).distinct()
    val notificationTopics: List<String>
        get() = notificationDivisions
            .map { grupo -> FcmCourseManager.buildCourseTopic(institucion, turno, grupo) }
            .distinct()
    val label: String get() = "$institucion · $turno · $divisionLabel"
    /**
     * The key ignores the section, so options that differ only by section share it.
     */
    val clave: List<String> get() = listOf(
        FcmCourseManager.normalizeCoursePart(institucion),
        FcmCourseManager.normalizeCoursePart(turno),
        normalizeDivision(division),
    )

    private fun normalizeDivision(value: String): String =
        FcmCourseManager.normalizeCoursePart(value)
            .replace(Regex("[“”\"«»'‘’-]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
}
