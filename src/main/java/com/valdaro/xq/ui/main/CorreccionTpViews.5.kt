/*
 * Shows a labeled, single-line decimal text field whose state lives with the caller. Each edit
 * goes to onCambiar, and the field only changes when the caller passes the new text back as valor.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

// A decimal input field with a label that limits the typed text to six characters.
@Composable
private fun NotaCampoTp(
    etiqueta: String,
    valor: String,
    editar: Boolean,
    modifier: Modifier,
    onCambiar: (String) -> Unit
) {
    // The decimal keyboard type only picks the soft keyboard, so pasted non-numeric text still
    // reaches onCambiar if it is short enough.
    OutlinedTextField(
        value = valor,
        onValueChange = remember(onCambiar) {
            { nuevo: String ->
                if (nuevo.length <= 6) {
                    // Longer input is dropped without notice, so the field keeps its last value.
                    // For example, pasting "1234.567" (eight characters) changes nothing.
                    onCambiar(nuevo)
                }
            }
        },
        modifier = modifier,
        enabled = editar,
        label = { Text(etiqueta) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    )
}
