/*
 * State of the share dialog: target institution, its label, the turno tree, and sending, status
 * and error text.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.InstitucionRecord

data class ShareDialogState(
    val institucion: InstitucionRecord,
    val instLabel: String,
    val tree: List<ShareTreeTurno>,
    val isSending: Boolean = false,
    val statusText: String? = null,
    val errorMessage: String? = null,
)
