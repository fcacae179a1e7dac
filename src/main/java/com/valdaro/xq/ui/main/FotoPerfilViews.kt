package com.valdaro.xq.ui.main

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** La foto guardada; si no hay, la de la cuenta de Google; si tampoco, las iniciales. */
@Composable
fun AvatarDeCuenta(state: XqDashboardState, modifier: Modifier = Modifier) {
    val foto = state.fotoPerfil
    val urlGoogle = state.fotoGooglePerfil
    val imagen by produceState<Bitmap?>(null, foto, urlGoogle) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                when {
                    foto != null -> decodificarImagenPerfil(foto)
                    urlGoogle.isNotBlank() -> cargarImagenPerfil(urlGoogle)
                    else -> null
                }
            }.getOrNull()
        }
    }
    Box(modifier.clip(CircleShape).background(Nandu100), contentAlignment = Alignment.Center) {
        val bitmap = imagen
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), contentDescription = "Foto de perfil", contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
        } else {
            val iniciales = state.docenteNombre.split(' ', ',').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
            Text(iniciales, color = Nandu950, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Avatar con sus acciones: elegir una imagen, sacar una foto o quitarla. */
@Composable
fun EditorFotoDeCuenta(state: XqDashboardState, onGuardar: (ByteArray?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var preparando by remember { mutableStateOf(false) }
    var error by remember(state.uid) { mutableStateOf<String?>(null) }
    // The camera writes into this cache file; its path survives a configuration change.
    var archivoCamara by rememberSaveable { mutableStateOf<String?>(null) }

    fun preparar(uri: Uri, alTerminar: () -> Unit = {}) {
        preparando = true
        error = null
        scope.launch {
            try {
                onGuardar(withContext(Dispatchers.IO) { prepararImagenPerfil(context, uri) })
            } catch (e: Exception) {
                error = (e as? IllegalArgumentException)?.message ?: "No se pudo preparar la imagen."
            } finally {
                preparando = false
                alTerminar()
            }
        }
    }

    val galeria = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) preparar(uri)
    }
    val camara = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { tomada ->
        val archivo = archivoCamara?.let(::File) ?: return@rememberLauncherForActivityResult
        archivoCamara = null
        if (tomada) preparar(uriParaFotoPerfil(context, archivo)) { archivo.delete() } else archivo.delete()
    }
    val ocupado = preparando || state.isUpdatingProfilePhoto

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        AvatarDeCuenta(state, Modifier.size(72.dp))
        Column {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = {
                        runCatching { galeria.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                            .onFailure { error = "No pudimos abrir el selector de imágenes." }
                    },
                    enabled = !ocupado
                ) { Text("Elegir imagen") }
                OutlinedButton(
                    onClick = {
                        runCatching {
                            val archivo = archivoParaFotoPerfil(context)
                            archivoCamara = archivo.path
                            camara.launch(uriParaFotoPerfil(context, archivo))
                        }.onFailure { error = "No pudimos abrir la cámara." }
                    },
                    enabled = !ocupado
                ) { Text("Tomar foto") }
            }
            if (state.fotoPerfil != null) {
                TextButton(onClick = { onGuardar(null) }, enabled = !ocupado) { Text("Quitar foto") }
            }
            if (ocupado) Text("Guardando la foto…", color = Nandu700, fontSize = 12.sp)
            error?.let { Text(it, color = Color(0xFFB91C1C), fontSize = 12.sp) }
        }
    }
}
