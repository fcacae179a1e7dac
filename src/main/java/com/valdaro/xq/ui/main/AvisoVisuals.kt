/*
 * Snackbar visuals that add a tone to the message; by default they show a dismiss action and use
 * the short duration.
 */
package com.valdaro.xq.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals

internal class AvisoVisuals(
    override val message: String,
    val tono: TonoAviso,
    override val actionLabel: String? = null,
    override val withDismissAction: Boolean = true,
    override val duration: SnackbarDuration = SnackbarDuration.Short
) : SnackbarVisuals
