/*
 * Opens the document's downloadUrl through abrirUrl using the held Context.
 */
package com.valdaro.xq.ui.main

import android.content.Context

internal class AbrirDocumentoUrl(
    private val context: Context,
    private val documento: DocumentoAsignaturaRecord
) : () -> Unit {
    override fun invoke() = abrirUrl(context, documento.downloadUrl)
}
