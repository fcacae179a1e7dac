/*
 * Downloads a submitted assignment file from an HTTP endpoint using the signed-in user's ID token,
 * then stores it in the app cache and opens it in a viewer. abrirArchivoEntregaTp calls
 * descargarArchivoEntregaTp, which posts a JSON body through solicitarArchivoEntregaTp and retries
 * once with a forced token refresh when the first attempt returns null. Both outer functions
 * capture the current user first and later require that the same user instance is still signed in.
 * Failures surface as IllegalStateException carrying user-facing messages.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.valdaro.xq.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.io.deleteRecursively
import kotlin.io.use
import kotlin.io.writeBytes

internal suspend fun descargarArchivoEntregaTp(
    tpId: String,
    alumnoUid: String,
    storagePath: String,
): ArchivoDescargadoTp {
    val auth = FirebaseAuth.getInstance()
    val usuarioOriginal = auth.currentUser
        ?: throw IllegalStateException("Iniciá sesión para acceder a la entrega.")
    val url = URL("${BuildConfig.BACKEND_BASE_URL}/obtenerArchivoEntregaTp")
    // The body is serialized once to UTF-8 bytes, so both attempts send identical content.
    val cuerpo = JSONObject()
        .put("tpId", tpId)
        .put("alumnoUid", alumnoUid)
        .put("storagePath", storagePath)
        .toString()
        .toByteArray(Charsets.UTF_8)

    // Un 401 devuelve null: se reintenta una vez con el token renovado.
    var archivo = solicitarArchivoEntregaTp(usuarioOriginal, url, cuerpo, forceRefresh = false)
    if (archivo == null) {
        archivo = solicitarArchivoEntregaTp(usuarioOriginal, url, cuerpo, forceRefresh = true)
            ?: throw IllegalStateException("Volvé a iniciar sesión para acceder a la entrega.")
    }
    // Identity comparison with the user captured at the start: if the session changed while the
    // calls were suspended, the downloaded file is discarded by throwing.
    check(auth.currentUser === usuarioOriginal) {
        "Volvé a abrir la entrega con tu sesión activa."
    }
    return archivo
}

/**
 * Performs one POST and maps the status code: 200 yields the file, 401 yields null so the caller
 * can retry, and 403, 404 or any other code throws.
 */
private suspend fun solicitarArchivoEntregaTp(
    usuarioOriginal: FirebaseUser,
    url: URL,
    cuerpo: ByteArray,
    forceRefresh: Boolean,
): ArchivoDescargadoTp? {
    // With forceRefresh false a cached token may be returned, while true requests a new one, which
    // the retry after a 401 depends on.
    val idToken = usuarioOriginal.getIdToken(forceRefresh).await().token
        ?: throw IllegalStateException("Iniciá sesión para acceder a la entrega.")
    return withContext(Dispatchers.IO) {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // Redirects are not followed, so a 3xx response reaches the else branch and throws.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Authorization", "Bearer $idToken")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            connection.outputStream.use { salida -> salida.write(cuerpo) }

            when (val responseCode = connection.responseCode) {
                200 -> {
                    val bytes = connection.inputStream.use { entrada ->
                        val salida = ByteArrayOutputStream()
                        val buffer = ByteArray(16_384)
                        var leidos = entrada.read(buffer)
                        while (leidos != -1) {
                            // Throws once the total would pass 20 MiB (20,971,520 bytes); for
                            // example, 20,960,000 bytes already read plus a full 16,384-byte chunk
                            // fails before that chunk is written.
                            check(salida.size() + leidos <= LIMITE_BYTES_ENTREGA_TP)
                            salida.write(buffer, 0, leidos)
                            leidos = entrada.read(buffer)
                        }
                        salida.toByteArray()
                    }
                    // Parameters are dropped, so "application/pdf; charset=binary" becomes
                    // "application/pdf"; a missing header falls back to a generic binary type.
                    val tipo = connection.contentType
                        ?.substringBefore(';')
                        ?: "application/octet-stream"
                    ArchivoDescargadoTp(bytes, tipo)
                }

                401 -> null

                403 -> throw IllegalStateException(
                    "No podés acceder a los archivos de esta entrega."
                )

                404 -> throw IllegalStateException(
                    "El archivo de esta entrega ya no está disponible."
                )

                else -> throw IllegalStateException(
                    "No se pudo descargar el archivo. Volvé a intentarlo."
                )
            }
        } finally {
            // Runs on every path, including the null return for 401 and every throw.
            connection.disconnect()
        }
    }
}

internal suspend fun abrirArchivoEntregaTp(
    contexto: Context,
    tpId: String,
    entrega: EntregaTpRecord,
) {
    val auth = FirebaseAuth.getInstance()
    val usuarioOriginal = auth.currentUser
        ?: throw IllegalStateException("Iniciá sesión para acceder a la entrega.")
    val archivo = descargarArchivoEntregaTp(
        tpId = tpId,
        alumnoUid = entrega.alumnoUid,
        storagePath = entrega.storagePath,
    )
    val uri: Uri = withContext(Dispatchers.IO) {
        val baseCache = File(contexto.cacheDir, "entregas-tp")
        baseCache.mkdirs()
        // Entries last modified more than 24 hours (86,400,000 ms) ago are deleted on each open.
        val limiteAntiguedad = System.currentTimeMillis() - 24L * 60L * 60L * 1000L
        baseCache.listFiles()
            ?.filter { it.lastModified() < limiteAntiguedad }
            ?.forEach { viejo -> viejo.deleteRecursively() }

        // Directorio único por apertura para conservar el nombre visible del archivo sin colisiones.
        val carpeta = File(baseCache, UUID.randomUUID().toString())
        // mkdir returns false if the folder already exists or cannot be created, so this check
        // guarantees a new, empty directory.
        check(carpeta.mkdir())
        // Backslashes, slashes and control characters become underscores, then the name is trimmed
        // and cut to 60 characters; an empty result, "." or ".." falls back to "entrega". For
        // example, "../tp 1.pdf" becomes ".._tp 1.pdf".
        val nombreArchivo = entrega.fileName
            .replace(Regex("""[\\/\p{Cntrl}]"""), "_")
            .trim()
            .take(60)
            .takeIf { it.isNotEmpty() && it != "." && it != ".." }
            ?: "entrega"
        val destino = File(carpeta, nombreArchivo)
        destino.writeBytes(archivo.bytes)
        FileProvider.getUriForFile(
            contexto,
            "${contexto.packageName}.entrega-tp",
            destino,
        )
    }
    // A second session check after the file is written, so no viewer is launched if the account
    // changed during the download.
    check(auth.currentUser === usuarioOriginal) {
        "Volvé a abrir la entrega con tu sesión activa."
    }
    // The read grant lets the receiving app open the content URI from the FileProvider.
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, archivo.tipo)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    contexto.startActivity(intent)
}
