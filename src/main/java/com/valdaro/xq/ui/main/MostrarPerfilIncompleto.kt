/*
 * Shows a profile-completion snackbar with a Completar action and returns how it closed as a
 * SnackbarResult.
 */
package com.valdaro.xq.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

/**
 * The missing fields are comma-joined and then lowercased, so [Email, Teléfono] reads "email,
 * teléfono". Indefinite keeps the snackbar up until it is dismissed or its action is tapped.
 */
private suspend fun mostrarPerfilIncompleto(snackbarHostState: SnackbarHostState, state: XqDashboardState): SnackbarResult =
    snackbarHostState.showSnackbar(
        AvisoVisuals(
            message = "Cuando quieras, completá tu perfil (opcional): ${state.missingProfileFields.joinToString(", ").lowercase()}.",
            tono = TonoAviso.PERFIL,
            actionLabel = "Completar",
            duration = SnackbarDuration.Indefinite,
        ),
    )
