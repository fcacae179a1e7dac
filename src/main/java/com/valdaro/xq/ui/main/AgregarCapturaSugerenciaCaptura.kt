/*
 * Forwards to prepararCapturaSugerencia, throwing NullPointerException right away when aplicacion
 * is null.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import android.net.Uri

internal suspend fun agregarCapturaSugerenciaCaptura(
    aplicacion: Context?,
    uri: Uri
): ByteArray = prepararCapturaSugerencia(aplicacion!!, uri)
