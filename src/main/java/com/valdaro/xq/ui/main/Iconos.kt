package com.valdaro.xq.ui.main

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Un ícono de 24 dp dibujado con un solo trazo relleno de negro. */
internal fun icono(nombre: String, trazo: String): ImageVector = ImageVector.Builder(
    nombre, 24.dp, 24.dp, 24f, 24f,
).addPath(
    pathData = addPathNodes(trazo),
    fill = SolidColor(Color.Black),
).build()
