package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu700

// ── Encabezado de curso ───────────────────────────────────────────────────────

@Composable
private fun EncabezadoCurso(
    etiqueta: String,
    titulo: String,
    subtitulo: String
) {
    // The card always fills the available width.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Nandu700)
    ) {
        // The texts stack in call order (label, title, subtitle), with no gap between them besides
        // the shared 16.dp inner padding.
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                etiqueta,
                color = Nandu100,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
            // The title is the largest text (24.sp) and the only one in white. The label and
            // subtitle both use Nandu100.
            Text(
                titulo,
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                subtitulo,
                color = Nandu100,
                fontSize = 12.sp
            )
        }
    }
}
