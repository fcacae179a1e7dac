/*
 * Subject node in the share tree: name, student count, collaborative flag.
 */
package com.valdaro.xq.ui.main

data class ShareTreeAsignatura(
    val nombre: String,
    val alumnos: Int,
    val colaborativa: Boolean,
)
