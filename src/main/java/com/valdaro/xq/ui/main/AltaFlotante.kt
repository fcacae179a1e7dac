/*
 * Three fixed constants, so a when over them can cover every case without an else branch.
 */
package com.valdaro.xq.ui.main

internal enum class AltaFlotante { INSTITUCION, MATERIA, ALUMNO }
