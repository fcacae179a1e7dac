/*
 * Plays audio bytes by writing them to a temporary file in the cache directory, then preparing a
 * MediaPlayer on that file asynchronously and starting it once ready. Both methods share the
 * player and file fields, which cerrar releases, deletes and clears.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import android.media.MediaPlayer
import java.io.File

class ReproductorAudioTp(
    private val context: Context,
) {
    private var reproductor: MediaPlayer? = null
    private var archivo: File? = null

    fun reproducir(bytes: ByteArray, alTerminar: (Boolean) -> Unit) {
        // Releases any earlier player and file, so at most one playback and one temp file exist.
        cerrar()
        try {
            val temporal = File.createTempFile("correccion-tp-", ".audio", context.cacheDir)
            archivo = temporal
            temporal.writeBytes(bytes)
            reproductor = MediaPlayer().apply {
                setDataSource(temporal.absolutePath)
                setOnPreparedListener { start() }
                setOnCompletionListener {
                    cerrar()
                    alTerminar(true)
                }
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                setOnErrorListener { _, _, _ ->
                    cerrar()
                    alTerminar(false)
                    true
                }
                prepareAsync()
            }
        } catch (error: Exception) {
            cerrar()
            throw error
        }
    }

    fun cerrar() {
        reproductor?.release()
        reproductor = null
        archivo?.delete()
        archivo = null
    }
}
