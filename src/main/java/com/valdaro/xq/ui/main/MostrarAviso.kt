package com.valdaro.xq.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/** Descarta el aviso visible, si hay uno, y muestra el nuevo: los errores con duración larga, el resto corta.
 *  Suspende mientras el aviso se ve. */
private suspend fun mostrarAviso(snackbarHostState: SnackbarHostState, mensaje: String, esError: Boolean) {
    // Without this dismiss, showSnackbar waits until the current snackbar is gone before showing
    // the new one.
    snackbarHostState.currentSnackbarData?.dismiss()
    snackbarHostState.showSnackbar(
        AvisoVisuals(
            message = mensaje,
            tono = if (esError) TonoAviso.ERROR else TonoAviso.INFO,
            duration = if (esError) SnackbarDuration.Long else SnackbarDuration.Short,
        ),
    )
}
