/*
 * The welcome step for a signed-in account whose profile has no role yet. While the profile is
 * loading it shows a progress bar, and when the load fails it offers to retry. Once loaded, the
 * user picks a role from OPCIONES_ROL; a student also types their surname and name and their DNI.
 * Continuing hands role, name and DNI to the view model, which saves the first profile and starts
 * the role's session. Only the typed texts, the chosen role and the terms box live here.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu900
import com.valdaro.xq.ui.theme.Nandu950

/**
 * Bienvenida: espera el perfil o permite reintentar su carga y, con el perfil cargado sin rol,
 * pide elegir uno. [onCompletar] recibe rol, apellido y nombre, y DNI.
 */
@Composable
fun BienvenidaScreen(
    state: XqDashboardState,
    onCompletar: (String, String, String) -> Unit,
    onReintentar: () -> Unit,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var rol by rememberSaveable { mutableStateOf<String?>(null) }
    var apellidoYNombre by rememberSaveable { mutableStateOf("") }
    var dni by rememberSaveable { mutableStateOf("") }
    var aceptaTerminos by rememberSaveable { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    val error = state.feedbackMessage?.takeIf { state.isFeedbackError && it.isNotBlank() }

    TarjetaCentrada(modifier, desplazable = true, conLogo = false, horizontalAlignment = Alignment.Start) {
        Text(
            text = "Hola, ${state.docenteNombre}",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = Nandu950,
        )
        if (!state.perfilCargado) {
            // Still loading, or the load failed: a failed load leaves its error and waits
            // for a retry.
            if (error == null) {
                Text("Preparando tu cuenta…", fontSize = 13.sp, color = Nandu900)
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Nandu600)
            } else {
                Text(error, fontSize = 13.sp, color = RojoBloqueo)
                Button(
                    onClick = onReintentar,
                    colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
                ) { Text("Reintentar") }
            }
        } else {
            Text("Elegí cómo vas a usar Ñandú.", fontSize = 13.sp, color = Nandu900)
            for (opcion in OPCIONES_ROL) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = rol == opcion.clave,
                            onClick = { rol = opcion.clave },
                            role = Role.RadioButton,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = rol == opcion.clave, onClick = null)
                    Column(Modifier.padding(start = 8.dp)) {
                        Text(opcion.titulo, fontWeight = FontWeight.SemiBold, color = Nandu950)
                        Text(opcion.detalle, fontSize = 12.sp, color = Nandu800)
                    }
                }
            }
            if (rol == "alumno") {
                OutlinedTextField(
                    value = apellidoYNombre,
                    onValueChange = { apellidoYNombre = it },
                    label = { Text("Apellido, nombre") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = dni,
                    onValueChange = { dni = it },
                    label = { Text("DNI") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Continuing records the acceptance of the terms with the first profile.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = aceptaTerminos, onCheckedChange = { aceptaTerminos = it })
                Text("Acepto los términos y condiciones", fontSize = 13.sp, color = Nandu900)
            }
            TextButton(onClick = { runCatching { uriHandler.openUri("https://plataforma.example/terminos.html") } }) {
                Text("Ver términos", color = Nandu700)
            }
            error?.let { Text(it, fontSize = 13.sp, color = RojoBloqueo, textAlign = TextAlign.Start) }
            Button(
                onClick = { rol?.let { onCompletar(it, apellidoYNombre, dni) } },
                enabled = rol != null && aceptaTerminos && !state.isAuthenticating,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
            ) { Text("Continuar") }
        }
        OutlinedButton(onClick = onSignOut, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("Cerrar sesión")
        }
    }
}
