package com.valdaro.xq.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950

// Bloque de estado vacío: icono en círculo, título, mensaje y, si hay acción, un botón.
@Composable
fun EstadoVacio(
    icono: ImageVector,
    titulo: String,
    mensaje: String,
    accion: String? = null,
    onAccion: (() -> Unit)? = null
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 32dp icon centred in this 64dp circle leaves 16dp on each side.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(Nandu50),
            contentAlignment = Alignment.Center
        ) {
            // A null content description marks the icon as decorative for accessibility services,
            // so the title carries the meaning.
            Icon(icono, null, Modifier.size(32.dp), tint = Nandu600)
        }
        Text(titulo, color = Nandu950, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(mensaje, color = Nandu700, fontSize = 13.sp, textAlign = TextAlign.Center)
        // The button appears only when both the label and the callback are given; either one alone
        // shows no button.
        if (accion != null && onAccion != null) {
            // Added to the column's 8dp spacing, this leaves 8 + 4 + 8 = 20dp between the message
            // and the button.
            Spacer(Modifier.height(4.dp))
            Button(onClick = onAccion, colors = ButtonDefaults.buttonColors(containerColor = Nandu600)) {
                // The icon is always Iconos.agregar, whatever text accion holds.
                Icon(Iconos.agregar, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(accion)
            }
        }
    }
}

// Texto de indicación sobre una lista.
@Composable
internal fun IndicacionLista(texto: String) {
    Text(
        texto,
        modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
        color = Nandu700,
        fontSize = 13.sp
    )
}
