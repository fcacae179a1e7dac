package com.valdaro.xq.ui.main

import android.graphics.Bitmap

/** Decodifica la captura de una sugerencia como miniatura. */
fun miniaturaSugerencia(captura: ByteArray): Bitmap? = decodificarImagen(captura, 160)
