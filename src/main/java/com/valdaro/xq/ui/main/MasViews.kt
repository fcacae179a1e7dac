/*
 * Builds two Compose screens of the dashboard: the "Más" menu with the account header and option
 * rows, and a form for sending a suggestion. MasSectionView reads XqDashboardState for the header
 * and rows, draws each row with OpcionMas, and reports taps through onAbrir with a
 * DashboardSection or through onCerrarSesion. SugerenciasSectionView keeps the category, message
 * and acceptance locally, while the capture list and the preparing and sending flags come from
 * state, so adding, removing and sending all go out through callbacks. The onEnviada lambda it
 * passes to onEnviar clears the message and acceptance when invoked. Both screens open the terms
 * page in an external browser and ignore any failure to start it.
 */
package com.valdaro.xq.ui.main

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu950
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Also used as a marker in OpcionMas: the row icon turns red only when colorTitulo is exactly this
 * color.
 */
private val RojoAccion = Color(0xFFB91C1C)
/**
 * Shown on the Mi cuenta detail line only while profile fields are missing.
 */
private val AmbarTexto = Color(0xFF92400E)

/* ======================================================================
 * TAB MÁS
 * ====================================================================== */

@Composable
fun MasSectionView(
    state: XqDashboardState,
    onAbrir: (DashboardSection) -> Unit,
    onCerrarSesion: () -> Unit
) {
    // Read during composition so the terms click handler below can call startActivity later.
    val context = LocalContext.current
    androidx.compose.foundation.layout.Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .verticalScroll(androidx.compose.foundation.rememberScrollState()),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)
    ) {
        // Encabezado del usuario.
        androidx.compose.foundation.layout.Row(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Nandu50)
                .border(1.dp, Nandu200, RoundedCornerShape(14.dp))
                .padding(16.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            AvatarDeCuenta(state, androidx.compose.ui.Modifier.size(48.dp))
            Spacer(modifier = androidx.compose.ui.Modifier.width(12.dp))
            // The weight lets this column take the width left after the avatar, so long names and
            // emails are cut with an ellipsis instead of overflowing the card.
            androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.weight(1f)) {
                Text(state.docenteNombre, color = Nandu950, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (state.docenteEmail.isNotBlank()) Text(state.docenteEmail, color = Nandu700,
                    fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The role title comes from the OPCIONES_ROL entry whose clave equals
                    // state.userRole; with no match it renders an empty string.
                    Text(
                        OPCIONES_ROL
                            .firstOrNull { it.clave == state.userRole }
                            ?.titulo
                            .orEmpty(),
                        color = Nandu600,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
            }
        }

        OpcionDesbloqueoHuella()

        // Opciones de cuenta. Avisa si faltan datos del perfil.
        androidx.compose.foundation.layout.Column(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, Nandu200, RoundedCornerShape(14.dp))
        ) {
            // With missingProfileFields = ["DNI", "Teléfono"] the detail reads "Faltan: DNI,
            // Teléfono" in amber; an empty list gives the default text in Nandu700.
            OpcionMas(
                icono = Iconos.persona,
                titulo = DashboardSection.MI_CUENTA.title,
                detalle = if (state.missingProfileFields.isEmpty()) "Tus datos personales y de cuenta"
                else "Faltan: ${state.missingProfileFields.joinToString(", ")}",
                colorDetalle = if (state.missingProfileFields.isEmpty()) Nandu700 else AmbarTexto,
                onClick = { onAbrir(DashboardSection.MI_CUENTA) })
            HorizontalDivider(color = Nandu200)
            // For read-only alumno accounts both the subscription row and its divider are skipped,
            // so no two dividers end up adjacent.
            if (!state.isAlumnoReadOnly) {
                OpcionMas(
                    icono = Iconos.suscripcion,
                    titulo = "Suscripción",
                    detalle = estadoSuscripcion(state.suscripcion),
                    onClick = { onAbrir(DashboardSection.SUSCRIPCION) })
                HorizontalDivider(color = Nandu200)
            }
            OpcionMas(
                icono = Iconos.sugerencia,
                titulo = "Enviar sugerencia",
                detalle = "Contanos qué mejorarías o reportá un error",
                onClick = { onAbrir(DashboardSection.SUGERENCIAS) })
            HorizontalDivider(color = Nandu200)
            OpcionMas(
                icono = Iconos.documentos,
                titulo = "Términos y condiciones",
                detalle = "Precio, devoluciones y datos de quien presta el servicio",
                onClick = {
                    // Los términos se abren en el navegador; si no hay quién los abra, no pasa nada.
                    try {
                        // Catching Throwable means any failure here, not only a missing browser,
                        // ends silently with no message to the user.
                        context.startActivity(
                            android.content.Intent(
                                android.content.Intent.ACTION_VIEW,
                                android.net.Uri.parse("https://plataforma.example/terminos.html")
                            )
                        )
                    } catch (_: Throwable) {
                    }
                })
            HorizontalDivider(color = Nandu200)
            // The last row has no detail and no arrow, uses the red action color, and passes the
            // caller's callback straight through.
            OpcionMas(
                icono = Iconos.salir,
                titulo = "Cerrar sesión",
                detalle = null,
                colorTitulo = RojoAccion,
                mostrarFlecha = false,
                onClick = onCerrarSesion)
        }
    }
}

/**
 * One tappable menu row: icon, a title over an optional detail capped at two lines, and an
 * optional trailing arrow; a null detail drops that line entirely.
 */
@Composable
private fun OpcionMas(
    icono: androidx.compose.ui.graphics.vector.ImageVector,
    titulo: String,
    detalle: String?,
    onClick: () -> Unit,
    colorTitulo: Color = Nandu950,
    colorDetalle: Color = Nandu700,
    mostrarFlecha: Boolean = true
) {
    // clickable is applied before padding, so the touch area covers the padding as well as the
    // content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // El ícono va en rojo cuando el título es rojo.
        val tint = if (colorTitulo == RojoAccion) RojoAccion else Nandu700
        // contentDescription is null because the title text already says what the row does.
        androidx.compose.material3.Icon(
            imageVector = icono, contentDescription = null,
            modifier = Modifier.size(24.dp), tint = tint)
        Spacer(modifier = Modifier.width(16.dp))
        // The weighted column takes the free width, which pushes the arrow to the right edge.
        androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
            Text(titulo, color = colorTitulo, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (detalle != null) Text(detalle, color = colorDetalle, fontSize = 12.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        if (mostrarFlecha) androidx.compose.material3.Icon(
            imageVector = Iconos.siguiente, contentDescription = null,
            modifier = Modifier.size(20.dp), tint = Nandu600)
    }
}

/* ======================================================================
 * ENVIAR SUGERENCIA
 * ====================================================================== */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SugerenciasSectionView(
    state: XqDashboardState,
    onAgregarCaptura: (Uri) -> Unit,
    onQuitarCaptura: (Int) -> Unit,
    onEnviar: (categoria: String, mensaje: String, aceptaIp: Boolean, onEnviada: () -> Unit) -> Unit
) {
    val context = LocalContext.current
    val categorias = CATEGORIAS_SUGERENCIA
    // Starts on the key of the first category pair; category, message and acceptance use
    // rememberSaveable and survive recreation, while the menu-open flag and the error reset.
    var categoria by rememberSaveable { mutableStateOf(CATEGORIAS_SUGERENCIA.first().first) }
    var mensaje by rememberSaveable { mutableStateOf("") }
    var aceptaIp by rememberSaveable { mutableStateOf(false) }
    var categoriaExpandida by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // These come from state, so the list only changes when the caller updates state after
    // onAgregarCaptura or onQuitarCaptura.
    val capturas = state.capturasSugerencia
    val preparando = state.isPreparingCapturaSugerencia
    val enviando = state.isSendingSugerencia

    // A null uri, which the picker returns when the user backs out without choosing, is ignored.
    val picker = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? -> if (uri != null) onAgregarCaptura(uri) }

    // Uses the trimmed length: "  hola   " counts as 4 and keeps the button disabled. The message
    // field's hint about the 10-character minimum appears only for trimmed lengths 1 to 9, and its
    // counter shows the untrimmed length.
    val puedeEnviar = !enviando && !preparando && aceptaIp && mensaje.trim().length >= 10

    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)
    ) {
        Text(
            "Contanos qué agregarías o cambiarías en Ñandú, o reportá un error que hayas encontrado.",
            color = Nandu800, fontSize = 14.sp
        )

        // Categoría.
        ExposedDropdownMenuBox(
            expanded = categoriaExpandida,
            onExpandedChange = { if (!enviando) categoriaExpandida = it }
        ) {
            // The selected key must be one of the listed keys, because first throws
            // NoSuchElementException when nothing matches.
            OutlinedTextField(
                value = categorias.first { it.first == categoria }.second,
                onValueChange = {},
                readOnly = true,
                enabled = !enviando,
                label = { Text("Categoría") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(categoriaExpandida) },
                modifier = Modifier
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                    .fillMaxWidth()
            )
            ExposedDropdownMenu(
                expanded = categoriaExpandida,
                onDismissRequest = { categoriaExpandida = false }
            ) {
                // Each entry is a (clave, titulo) pair; choosing one stores the key and closes the
                // menu.
                categorias.forEach { (clave, titulo) ->
                    DropdownMenuItem(
                        text = { Text(titulo) },
                        onClick = {
                            categoria = clave
                            categoriaExpandida = false
                        }
                    )
                }
            }
        }

        // Mensaje libre (hasta 1000 caracteres).
        OutlinedTextField(
            value = mensaje,
            onValueChange = { mensaje = it.take(1000) },
            enabled = !enviando,
            label = { Text("Mensaje *") },
            placeholder = { Text("Escribí acá tu mensaje") },
            supportingText = {
                Text(
                    if (mensaje.trim().length in 1..9)
                        "Mínimo 10 caracteres · ${mensaje.length} / 1000"
                    else "${mensaje.length} / 1000",
                    textAlign = TextAlign.End,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            minLines = 6,
            modifier = Modifier.fillMaxWidth()
        )

        // Capturas (opcionales, hasta 3).
        Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp)) {
            Text("Hasta 3 capturas (opcional).", color = Nandu700, fontSize = 12.sp)
            // key(captura) ties each row's decoding state to its capture, so after a removal the
            // remaining rows keep their own thumbnails instead of taking over the removed one's.
            capturas.forEachIndexed { indice, captura ->
                key(captura) {
                    // La miniatura se decodifica fuera del hilo principal.
                    val miniatura by produceState<android.graphics.Bitmap?>(null, captura) {
                        // Null for bytes that cannot be decoded. In that case no thumbnail is
                        // drawn, but the row and its Quitar button still appear.
                        value = withContext(Dispatchers.Default) { miniaturaSugerencia(captura) }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
                    ) {
                        miniatura?.let {
                            Image(
                                bitmap = it.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.size(56.dp)
                            )
                        }
                        // The label follows the position, so removing Captura 1 renames the former
                        // Captura 2 to Captura 1.
                        Text(
                            "Captura ${indice + 1}",
                            modifier = Modifier.weight(1f)
                        )
                        // Removal is by index and is disabled while a capture is being prepared or
                        // the form is sending.
                        TextButton(
                            onClick = { onQuitarCaptura(indice) },
                            enabled = !enviando && !preparando
                        ) { Text("Quitar") }
                    }
                }
            }
            // At three captures the add button is removed from the layout.
            if (capturas.size < 3) {
                // The previous error is cleared first; if launching the picker throws, runCatching
                // turns that into the message shown below.
                OutlinedButton(
                    onClick = {
                        errorMsg = null
                        runCatching {
                            picker.launch(
                                androidx.activity.result.PickVisualMediaRequest(
                                    androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly
                                )
                            )
                        }.onFailure { errorMsg = "No pudimos abrir el selector de imágenes." }
                    },
                    enabled = !enviando && !preparando
                ) { Text("Agregar captura") }
            }
            // The progress bar has no value, so it is indeterminate for as long as the flag stays
            // set.
            if (preparando) {
                Text("Preparando captura…", color = Nandu700, fontSize = 12.sp)
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = Nandu600
                )
            }
            // In this view errorMsg is set only by a failed picker launch.
            errorMsg?.let { Text(it, color = RojoAccion, fontSize = 13.sp) }
        }

        // Aceptación de cesión de derechos sobre la idea.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .toggleable(value = aceptaIp, enabled = !enviando, role = Role.Checkbox, onValueChange = { aceptaIp = it })
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // onCheckedChange is null so the checkbox takes no taps of its own; the row's
            // toggleable handles them, making the checkbox and the long text one tap target.
            Checkbox(
                checked = aceptaIp, onCheckedChange = null, enabled = !enviando,
                colors = androidx.compose.material3.CheckboxDefaults.colors(checkedColor = Nandu600),
                modifier = Modifier.padding(start = 0.dp, top = 2.dp, end = 10.dp)
            )
            Text(
                "Entiendo y acepto que cualquier idea, sugerencia o propuesta enviada a través de este formulario pasa a ser de libre uso para la plataforma, sin otorgar derechos de autor, atribución, crédito ni compensación económica de ningún tipo.",
                color = Nandu950, fontSize = 12.sp,
                modifier = Modifier.weight(1f)
            )
        }

        // Pie: tope diario + enviar.
        TextButton(
            onClick = {
                try {
                    // Opens the same terms page at its feedback anchor; failures to start the
                    // browser are swallowed.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://plataforma.example/terminos.html#feedback")))
                } catch (_: Throwable) {
                }
            },
            contentPadding = PaddingValues(horizontal = 4.dp)
        ) { Text("Términos y condiciones") }
        // Informational only; nothing in this view counts sends per day.
        Text("Podés enviar hasta 5 sugerencias por día.", color = Nandu700, fontSize = 12.sp)
        // Passes the untrimmed message; the category is left as it is after a send.
        Button(
            onClick = {
                onEnviar(categoria, mensaje, aceptaIp) {
                    // Al terminar el envío se limpian el mensaje y la aceptación.
                    mensaje = ""
                    // Runs only when the caller invokes the onEnviada lambda, so a failed send
                    // leaves what the user typed in place.
                    aceptaIp = false
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = puedeEnviar,
            colors = ButtonDefaults.buttonColors(containerColor = Nandu600)
        ) { Text(if (enviando) "Enviando…" else "Enviar sugerencia", fontWeight = FontWeight.Bold) }
        // Shown under the button while isSendingSugerencia is true, alongside the "Enviando…"
        // label.
        if (enviando) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = Nandu600
            )
        }
        // Leaves space after the progress bar at the bottom of the scroll.
        Spacer(Modifier.height(16.dp))
    }
}
