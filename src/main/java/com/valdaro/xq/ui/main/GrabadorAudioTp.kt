package com.valdaro.xq.ui.main

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Graba la respuesta de audio del TP vía MediaRecorder. El límite de tamaño y el de 120 s de
 * duración los impone el propio MediaRecorder ([alLlenarse] se dispara con cualquiera de los dos).
 */
class GrabadorAudioTp(context: Context, alLlenarse: () -> Unit) {

    private val archivo = File.createTempFile("nota-tp-", ".m4a", context.cacheDir)
    private val grabador: MediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(context)
    } else {
        @Suppress("DEPRECATION")
        MediaRecorder()
    }
    private var activo = true

    init {
        try {
            grabador.setAudioSource(MediaRecorder.AudioSource.MIC)
            grabador.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            grabador.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            grabador.setAudioEncodingBitRate(48000)
            grabador.setAudioSamplingRate(24000)
            grabador.setMaxDuration(120000)
            // This stays 32768 bytes under the 3145728-byte limit checked in terminar(). 120 s at
            // 48 kbps is about 720000 bytes, so the duration cap usually fires first.
            grabador.setMaxFileSize(3112960L)
            grabador.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                    what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                ) {
                    alLlenarse()
                }
            }
            grabador.setOutputFile(archivo.absolutePath)
            grabador.prepare()
            grabador.start()
        } catch (e: Exception) {
            // activo is still true here, so this releases the recorder and deletes the temp file
            // before rethrowing.
            cerrar()
            throw e
        }
    }

    /**
     * Termina la grabación y devuelve los bytes listos para subir, o null si no quedó utilizable.
     * Si ya se terminó o cerró antes, devuelve null.
     */
    fun terminar(): ByteArray? {
        if (!activo) return null
        try {
            // stop() can throw when nothing usable was recorded. Catching it lets release() and
            // the size check still run.
            runCatching { grabador.stop() }
            grabador.release()
            // Cleared before cerrar() in finally, so the recorder is not released twice and only
            // the file gets deleted.
            activo = false
            val tamanio = archivo.length()
            // An empty file yields null.
            return if (tamanio in 1..3_145_728L) archivo.readBytes()
            else null
        } finally {
            cerrar()
        }
    }

    /** Libera el recorder y borra el temporal. */
    fun cerrar() {
        if (activo) {
            activo = false
            runCatching { grabador.release() }
        }
        archivo.delete()
    }
}
