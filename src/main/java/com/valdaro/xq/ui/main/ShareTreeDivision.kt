/*
 * Division node of the share tree, holding its ShareTreeAsignatura children.
 */
package com.valdaro.xq.ui.main

data class ShareTreeDivision(
    val nombre: String,
    val asignaturas: List<ShareTreeAsignatura>,
)
