/*
 * Form values for an evaluative item, with a nullable id and plain string title, date and period.
 */
package com.valdaro.xq.ui.main

data class EdicionEvaluativo(
    val id: String?,
    val titulo: String,
    val fecha: String,
    val periodo: String,
)
