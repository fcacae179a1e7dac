/*
 * Holds a confirmation prompt's title, message and label, plus the onConfirm callback.
 */
package com.valdaro.xq.ui.main

internal data class PendingConfirmation(
    val title: String,
    val message: String,
    val confirmLabel: String = "Continuar",
    val isDestructive: Boolean = false,
    val onConfirm: () -> Unit
)
