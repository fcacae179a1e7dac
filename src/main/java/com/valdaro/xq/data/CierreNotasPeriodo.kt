/*
 * Immutable value holder with equality by fields; evaluativos may be null, distinct from an empty
 * list.
 */
package com.valdaro.xq.data

data class CierreNotasPeriodo(
    val id: String,
    val periodo: String,
    val evaluativos: List<String>? = null,
)
