/*
 * Renders the account screen, where stored profile data appears read-only once it is registered
 * and in editable fields otherwise. Local drafts are keyed on the account uid and the stored
 * profile. The save button checks the drafts in a fixed order: name, student DNI, birth date, then
 * tutor phone and email through errorAgainst. Only when every check passes does it hand the merged
 * profile and the terms flag to onGuardar. editadoSobre trims only the fields that differ from the
 * stored profile. Small private composables supply headings, labelled values, length-capped fields
 * and the terms checkbox.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950

/**
 * Lays out a scrollable form above a save button that stays in place. The callbacks do the actual
 * saving, photo upload, verification mail and session work. The open-sessions block appears only
 * when onCargarSesiones is non-null.
 */
@Composable
fun MiCuentaSectionView(
    state: XqDashboardState,
    onGuardar: (DatosPerfil, Boolean) -> Unit,
    onGuardarFoto: (ByteArray?) -> Unit,
    onVerificarCorreo: () -> Unit,
    onComprobarCorreo: () -> Unit,
    onCargarSesiones: (() -> Unit)? = null,
    onCerrarSesion: (String) -> Unit = {}
) {
    val datosRegistrados = state.datosPerfil
    val uidCuenta = state.uid
    // Drafts are keyed on uid and the stored profile, so switching account or receiving a
    // refreshed profile after a save resets every edit to the new stored values.
    var datos by remember(uidCuenta, datosRegistrados) { mutableStateOf(datosRegistrados) }
    // Starts empty rather than from the stored name, because the field is only shown while
    // nombreRegistrado is false; hayCambios counts any non-blank text as a change.
    var apellidoCompleto by remember(uidCuenta, datosRegistrados.nombreRegistrado) { mutableStateOf("") }
    // Held as a TextFieldValue so the cursor can be moved to the end after each reformat.
    var fechaNacimiento by remember(uidCuenta, datosRegistrados.fechaNacimientoRegistrada) { mutableStateOf(TextFieldValue("")) }
    // Recomputed on every recomposition from the typed text. A null result hides the age hint, and
    // on save it raises the date error when text is present.
    val fechaNacimientoIso = fechaIsoDesdeLatam(fechaNacimiento.text)
    val edadCalculada = fechaNacimientoIso?.let { edadDesdeIso(it) }
    // Starts from the stored acceptance and is only editable through AceptarTerminos, which
    // appears while terms are not yet accepted.
    var aceptaTutor by remember(uidCuenta, state.terminosAceptados) { mutableStateOf(state.terminosAceptados) }
    var error by remember(uidCuenta, datosRegistrados) { mutableStateOf<String?>(null) }
    val guardando = state.isSavingProfile
    val enabled = !guardando
    // Blank drafts count as unchanged, so typing a name and then clearing it disables saving again
    // unless something else differs.
    val hayCambios = datos != datosRegistrados ||
        apellidoCompleto.isNotBlank() ||
        fechaNacimiento.text.isNotBlank() ||
        aceptaTutor != state.terminosAceptados
    val focusManager = LocalFocusManager.current
    val context = LocalUriHandler.current

    // Calls onComprobarCorreo on every resume and again when the uid changes, so verification
    // status is rechecked when the user comes back to the screen; pausing needs no cleanup.
    LifecycleResumeEffect(uidCuenta) {
        onComprobarCorreo()
        onPauseOrDispose {}
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            EditorFotoDeCuenta(state, onGuardarFoto)
            DatoDeCuenta("Correo electrónico", state.docenteEmail)
            // The status is shown only when it belongs to the current uid, so a result left over
            // from another account stays hidden.
            state.verificacionCorreo?.takeIf { it.uid == state.uid }?.let { verificacion ->
                EstadoVerificacionCorreo(verificacion, onVerificarCorreo)
            }
            // An unknown userRole finds no option and yields an empty string, which DatoDeCuenta
            // shows as "Sin datos".
            DatoDeCuenta("Rol", OPCIONES_ROL.find { it.clave == state.userRole }?.titulo.orEmpty())

            TituloPerfil("Datos personales")
            // Students get an editable DNI only until one is registered; after that it is shown
            // normalized and read-only.
            if (state.isAlumnoReadOnly) {
                if (datosRegistrados.dniAlumnoRegistrado) {
                    DatoDeCuenta("DNI", normalizarDniDeCuenta(datosRegistrados.dni).orEmpty())
                } else {
                    CampoDniAlumno(datos.dni, enabled) {
                        datos = datos.copy(dni = it)
                        error = null
                    }
                }
            }
            if (datosRegistrados.nombreRegistrado) {
                DatoDeCuenta("Apellido y nombre", datosRegistrados.apellidoYNombre)
            } else {
                CampoPerfil("Apellido y nombre", apellidoCompleto, null, enabled, placeholder = "Gómez, María", soporte = "Separalos con una coma") {
                    apellidoCompleto = it
                    error = null
                }
            }
            if (datosRegistrados.fechaNacimientoRegistrada) {
                // Falls back to the raw stored text when the conversion gives a blank result.
                DatoDeCuenta("Fecha de nacimiento", fechaLatamDesdeIso(datosRegistrados.fechaNacimiento).ifBlank { datosRegistrados.fechaNacimiento })
            } else {
                OutlinedTextField(
                    value = fechaNacimiento,
                    onValueChange = {
                        val final = formatearFechaEscrita(it.text)
                        fechaNacimiento = TextFieldValue(final, TextRange(final.length))
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    label = { Text("Fecha de nacimiento") },
                    placeholder = { Text("dd-mm-aaaa") },
                    supportingText = { Text(if (edadCalculada != null) "$edadCalculada años" else "Día, mes y año") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                    singleLine = true
                )
            }
            CampoPerfil("Provincia", datos.provincia, 120, enabled) {
                datos = datos.copy(provincia = it)
                error = null
            }
            CampoPerfil("Ciudad o localidad", datos.ciudad, 120, enabled) {
                datos = datos.copy(ciudad = it)
                error = null
            }
            DatosPreviosPerfil(
                "Otros datos registrados",
                buildList {
                    // A student's DNI already appears above, so it is left out here;
                    // DatosPreviosPerfil drops blank pairs and skips the whole block when every
                    // pair is blank.
                    if (!state.isAlumnoReadOnly) add("DNI" to datosRegistrados.dni)
                    add("CUIL" to datosRegistrados.cuil)
                    add("Sexo" to datosRegistrados.sexo)
                }
            )

            if (state.isAlumnoReadOnly) {
                TituloPerfil("Tutor o responsable parental")
                CampoPerfil("Nombre y apellido del tutor", datos.tutorNombre, 150, enabled) { datos = datos.copy(tutorNombre = it); error = null }
                CampoPerfil("Teléfono del tutor", datos.tutorTelefono, 60, enabled, KeyboardType.Phone) { datos = datos.copy(tutorTelefono = it); error = null }
                CampoPerfil("Correo del tutor", datos.tutorEmail, 200, enabled, KeyboardType.Email) { datos = datos.copy(tutorEmail = it); error = null }
                // The tutor's DNI is only displayed, never edited, on this screen.
                if (datosRegistrados.tutorDni.isNotBlank()) DatoDeCuenta("DNI del tutor", datosRegistrados.tutorDni)
            }

            TituloPerfil("Términos y privacidad")
            if (state.terminosAceptados) {
                // With no date the label reads just "Aceptados"; otherwise " el " and the value
                // are appended.
                val fecha = state.fechaTerminosAceptados?.let { " el $it" }.orEmpty()
                Text("Aceptados$fecha", color = Nandu700, fontSize = 13.sp)
                // Si no se puede abrir el enlace, se ignora el fallo.
                TextButton(onClick = { runCatching { context.openUri("https://app.example/terminos.html") } }) { Text("Ver términos") }
            } else {
                // Toggling only changes the local draft; the choice reaches storage through the
                // second argument of onGuardar.
                AceptarTerminos(aceptaTutor, enabled, { aceptaTutor = it }, { runCatching { context.openUri("https://app.example/terminos.html") } })
            }
            if (onCargarSesiones != null) {
                Spacer(Modifier.height(4.dp))
                SesionesAbiertasCuenta(state, onCargarSesiones, onCerrarSesion)
            }
        }

        // The message sits outside the scrolling column, so it stays visible next to the button.
        error?.let {
            Text(it, color = Color(0xFFB91C1C), fontSize = 13.sp)
        }
        Button(
            onClick = {
                val perfil = datos.conApellidoYNombre(apellidoCompleto)
                if (perfil == null) {
                    error = "Usá «Apellido, Nombre» (hasta 150 caracteres por parte) o ingresá una sola palabra."
                } else {
                    // Writes the accepted name back into the field so it shows the form that will
                    // be saved.
                    apellidoCompleto = perfil.apellidoYNombre
                    // The stored birth date is kept when no valid date was typed; a non-empty
                    // invalid entry is caught by the check below before anything is saved.
                    val nuevoPerfil = editadoSobre(datosRegistrados, perfil).copy(fechaNacimiento = fechaNacimientoIso ?: datosRegistrados.fechaNacimiento)
                    error = when {
                        // Only the first failing condition produces a message. A student DNI equal
                        // to the stored one is not revalidated.
                        state.isAlumnoReadOnly && nuevoPerfil.dni != datosRegistrados.dni && normalizarDniDeCuenta(nuevoPerfil.dni) == null -> "Ingresá un DNI de 7 a 9 dígitos."
                        fechaNacimiento.text.isNotEmpty() && fechaNacimientoIso == null -> "Revisá la fecha de nacimiento (dd-mm-aaaa)."
                        else -> nuevoPerfil.errorAgainst(datosRegistrados)
                    }
                    if (error == null) {
                        // Focus is cleared before the callback runs, which closes the keyboard.
                        focusManager.clearFocus()
                        onGuardar(nuevoPerfil, aceptaTutor)
                    }
                }
            },
            enabled = enabled && hayCambios,
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
        ) {
            // The label depends only on saving; a button disabled for lack of changes still reads
            // "Guardar cambios".
            Text(if (enabled) "Guardar cambios" else "Guardando…")
        }
    }
}

@Composable
private fun TituloPerfil(text: String) {
    Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Nandu950, modifier = Modifier.padding(top = 10.dp).semantics { heading() })
}

@Composable
private fun EstadoVerificacionCorreo(verificacion: VerificacionCorreo, onEnviar: () -> Unit) {
    if (verificacion.verificado) {
        Text("Correo verificado", color = Nandu700, fontSize = 13.sp)
    } else {
        Column {
            Text("Todavía no verificaste este correo.", color = Nandu700, fontSize = 13.sp)
            // Disabled while sending and after a send, so no second mail can be requested until
            // verificacion changes.
            TextButton(onClick = onEnviar, enabled = !verificacion.enviando && !verificacion.enviado) {
                Text(
                    when {
                        verificacion.enviando -> "Enviando…"
                        verificacion.enviado -> "Correo enviado"
                        else -> "Enviar correo de verificación"
                    }
                )
            }
        }
    }
}

@Composable
private fun CampoDniAlumno(valor: String, enabled: Boolean, onValueChange: (String) -> Unit) {
    // Puntos y espacios se aceptan al tipear; normalizarDniDeCuenta los quita al validar.
    CampoPerfil("DNI", valor, 12, enabled, KeyboardType.Number, placeholder = "12345678", soporte = "De 7 a 9 dígitos") {
        // Drops every character except digits, dots and spaces, for example "12-345.678a" becomes
        // "12345.678". CampoPerfil then caps the result at 12 characters.
        onValueChange(it.filter { c -> c in '0'..'9' || c == '.' || c == ' ' })
    }
}

@Composable
private fun AceptarTerminos(acepta: Boolean, enabled: Boolean, onAceptaChange: (Boolean) -> Unit, onVerTerminos: () -> Unit) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().toggleable(value = acepta, enabled = enabled, role = Role.Checkbox, onValueChange = onAceptaChange),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = acepta, onCheckedChange = null, enabled = enabled)
            Text(
                "Acepto los términos y condiciones y el tratamiento de mis datos personales (Ley 25.326).",
                color = Nandu950,
                fontSize = 13.sp,
                modifier = Modifier.padding(start = 8.dp)
            )
        }
        // The terms link stays enabled even while saving.
        TextButton(onClick = onVerTerminos) { Text("Ver términos") }
    }
}

@Composable
private fun DatoDeCuenta(label: String, value: String) {
    Column {
        Text(label, color = Nandu700, fontSize = 12.sp)
        // A blank value is shown as "Sin datos" so the label never stands alone.
        Text(value.ifBlank { "Sin datos" }, color = Nandu950, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun DatosPreviosPerfil(title: String, datos: List<Pair<String, String>>) {
    val visibles = datos.filter { it.second.isNotBlank() }
    if (visibles.isNotEmpty()) {
        TituloPerfil(title)
        visibles.forEach { (label, value) -> DatoDeCuenta(label, value) }
    }
}

@Composable
private fun CampoPerfil(
    label: String,
    value: String,
    max: Int?,
    enabled: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text,
    placeholder: String? = null,
    soporte: String? = null,
    onValueChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(max?.let { limite -> it.take(limite) } ?: it) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        supportingText = soporte?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Next),
        singleLine = true
    )
}

/**
 * Only provincia, ciudad and the three tutor fields pass through normalizadoSobre; the DNI and
 * other fields keep exactly what was entered.
 */
private fun editadoSobre(original: DatosPerfil, ingresado: DatosPerfil): DatosPerfil =
    ingresado.copy(
        provincia = ingresado.provincia.normalizadoSobre(original.provincia),
        ciudad = ingresado.ciudad.normalizadoSobre(original.ciudad),
        tutorNombre = ingresado.tutorNombre.normalizadoSobre(original.tutorNombre),
        tutorTelefono = ingresado.tutorTelefono.normalizadoSobre(original.tutorTelefono),
        tutorEmail = ingresado.tutorEmail.normalizadoSobre(original.tutorEmail)
    )

// Un valor sin cambios se conserva tal cual; uno editado se recorta.
private fun String.normalizadoSobre(original: String): String =
    if (this == original) this else trim()

/**
 * A tutor value is checked only when it differs from the stored one and is non-empty, so clearing
 * a field or keeping the stored value always passes. The phone is checked first: "11-22" has 4
 * digits and fails, while "11 4567" has 6 and passes.
 */
private fun DatosPerfil.errorAgainst(original: DatosPerfil): String? = when {
    tutorTelefono != original.tutorTelefono && tutorTelefono.isNotEmpty() &&
        tutorTelefono.count { it in '0'..'9' } < 6 -> "Revisá el número de teléfono del tutor."
    tutorEmail != original.tutorEmail && tutorEmail.isNotEmpty() &&
        !correoValido(tutorEmail) -> "Revisá el correo electrónico del tutor."
    else -> null
}
