/*
 * The sign-in screen shown while nobody is signed in. It keeps only the typed texts and the
 * sign-in or create-account mode; every action goes to the callbacks, and the view model's answer
 * comes back through XqDashboardState: isAuthenticating disables the buttons, and feedbackMessage
 * is shown under the form. When this phone holds a fingerprint sign-in, the form gives way to a
 * card that signs in with the fingerprint, until the user chooses another account.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.seguridad.CuentaConHuella
import com.valdaro.xq.ui.theme.Exito
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu900
import com.valdaro.xq.ui.theme.Nandu950

/**
 * Pantalla de ingreso: correo y contraseña, crear cuenta, Google, recuperar la contraseña y, si
 * este celular guarda una cuenta con huella, ingresar con la huella.
 */
@Composable
fun XqAuthScreen(
    state: XqDashboardState,
    onIngresar: (String, String) -> Unit,
    onCrearCuenta: (String, String) -> Unit,
    onGoogle: () -> Unit,
    onRecuperar: (String) -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
    cuentaConHuella: CuentaConHuella? = null,
    onIngresarConHuella: () -> Unit = {},
    onOlvidarHuella: () -> Unit = {},
) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var repetida by rememberSaveable { mutableStateOf("") }
    var creando by rememberSaveable { mutableStateOf(false) }
    val ocupado = state.isAuthenticating

    TarjetaCentrada(modifier, desplazable = true) {
        Text(text = "Ñandú", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Nandu950)
        Text(text = "Gestión Educativa", fontSize = 13.sp, color = Nandu800)
        if (ocupado) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Nandu600)

        if (cuentaConHuella != null) {
            // The enrolled account signs in with the fingerprint; choosing another account
            // forgets it on this phone, which brings back the form.
            Text(
                text = "Entrá como ${cuentaConHuella.nombre}",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = Nandu950,
            )
            Text(text = cuentaConHuella.email, fontSize = 13.sp, color = Nandu800)
            Button(
                onClick = onIngresarConHuella,
                enabled = !ocupado,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
            ) {
                Icon(Iconos.huella, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.size(8.dp))
                Text("Ingresar con huella")
            }
            TextButton(onClick = onOlvidarHuella, enabled = !ocupado) {
                Text("Usar otra cuenta", color = Nandu700)
            }
        } else {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("Correo electrónico") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Contraseña") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            if (creando) {
                OutlinedTextField(
                    value = repetida,
                    onValueChange = { repetida = it },
                    label = { Text("Repetí la contraseña") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    onClick = {
                        // The two typed passwords must match before the account is asked for.
                        if (password != repetida) onError("Las contraseñas no coinciden.")
                        else onCrearCuenta(email, password)
                    },
                    enabled = !ocupado,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
                ) { Text("Crear cuenta") }
                TextButton(onClick = { creando = false }, enabled = !ocupado) {
                    Text("Ya tengo cuenta", color = Nandu700)
                }
            } else {
                Button(
                    onClick = { onIngresar(email, password) },
                    enabled = !ocupado,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
                ) { Text("Ingresar") }
                TextButton(onClick = { onRecuperar(email) }, enabled = !ocupado) {
                    Text("¿Olvidaste tu contraseña?", color = Nandu700)
                }
                TextButton(onClick = { creando = true }, enabled = !ocupado) {
                    Text("Crear cuenta", color = Nandu700)
                }
            }
            OutlinedButton(onClick = onGoogle, enabled = !ocupado, modifier = Modifier.fillMaxWidth()) {
                Text("Ingresar con Google", color = Nandu900)
            }
        }

        // The view model's last answer: its errors in red, anything else as a success.
        state.feedbackMessage?.takeIf { it.isNotBlank() }?.let { mensaje ->
            Text(
                text = mensaje,
                fontSize = 13.sp,
                color = if (state.isFeedbackError) Color(0xFFB91C1C) else Exito,
                textAlign = TextAlign.Center,
            )
        }
    }
}
