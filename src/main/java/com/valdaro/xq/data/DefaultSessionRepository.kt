/*
 * Manages this phone's mobile session against a Firebase backend. It derives a hashed device
 * identifier and sends it, with the device name, to a callable function that returns a custom
 * token, then signs in with that token. Listing and closing sessions go through a second callable,
 * and a Firestore listener streams the user's active-device record. The Firebase clients are
 * created lazily and become null if creation throws, so each entry point checks for them:
 * callables throw, observeActiveDevice returns an empty flow, and tokenDeviceId returns null.
 */
package com.valdaro.xq.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.tasks.await
import java.io.File
import java.security.MessageDigest
import java.util.UUID

class DefaultSessionRepository(context: Context) : SessionRepository {
    private val appContext = context.applicationContext
    /**
     * A getter, so each access builds a new File; it is read by legacyDeviceId and deleted after a
     * successful sign-in.
     */
    private val legacyFile get() = File(appContext.noBackupFilesDir, "xq_device_id")

    // Identificador heredado guardado en archivo. Se envía al servidor al iniciar
    // sesión y luego se borra el archivo.
    private val legacyDeviceId: String? by lazy {
        val saved = runCatching { legacyFile.readText().trim() }.getOrNull()
        // A missing or unreadable file gives null, and saved text counts only if it is 8 to 64
        // letters, digits or hyphens; anything else is treated as absent.
        saved.takeIf { it?.matches(Regex("^[A-Za-z0-9-]{8,64}$")) == true }
    }

    override val deviceId: String by lazy {
        // Se usa el ANDROID_ID solo cuando parece válido; de lo contrario, se usa un
        // identificador de instalación guardado en un archivo sin copia de seguridad.
        val androidId = runCatching {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim()
        // The prefixes keep the two sources apart, so an ANDROID_ID and an install UUID never hash
        // from the same input.
        val identidadPrimaria = androidId
            ?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
            ?.let { "android:$it:${appContext.packageName}" }
            ?: run {
                val archivo = File(appContext.noBackupFilesDir, "xq_device_fallback_id")
                val guardado = runCatching { archivo.readText().trim() }.getOrNull()
                // A blank or missing fallback file gets a fresh UUID; a failed write is ignored,
                // so a later process could generate a different one.
                val id = guardado?.takeIf { it.isNotBlank() }
                    ?: UUID.randomUUID().toString().also { runCatching { archivo.writeText(it) } }
                "install:$id"
            }
        // SHA-256 yields 32 bytes, each formatted as two hex digits, so the result is 64 lowercase
        // hex characters and take(64) leaves it unchanged.
        MessageDigest.getInstance("SHA-256")
            .digest(identidadPrimaria.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(64)
    }

    private val deviceName: String by lazy {
        val manufacturer = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() }
        val model = Build.MODEL.orEmpty()
        // Avoids repeating the brand: manufacturer "samsung" becomes "Samsung", and model "Samsung
        // SM-X" is returned as is rather than "Samsung Samsung SM-X".
        if (model.startsWith(manufacturer, ignoreCase = true)) {
            model
        } else {
            "$manufacturer $model".trim().takeIf { it.isNotBlank() } ?: "Celular Android"
        }
    }

    private val auth by lazy { runCatching { FirebaseAuth.getInstance() }.getOrNull() }
    private val functions by lazy { runCatching { FirebaseFunctions.getInstance("us-central1") }.getOrNull() }
    private val db by lazy { runCatching { FirebaseFirestore.getInstance("default") }.getOrNull() }

    override suspend fun activateThisDevice(): MobileSessionResult =
        activateThisDevice(registrationRole = null, cerrarSesion = null)

    override suspend fun activateThisDevice(registrationRole: String?): MobileSessionResult =
        activateThisDevice(registrationRole = registrationRole, cerrarSesion = null)

    override suspend fun activateThisDevice(
        registrationRole: String?,
        cerrarSesion: String?,
    ): MobileSessionResult {
        // Both clients are required; checkNotNull throws IllegalStateException with the given
        // message when either failed to initialise.
        val authService = checkNotNull(auth) { "Autenticación no disponible" }
        val fn = checkNotNull(functions) { "Cloud Functions no está disponible" }
        val payload = buildMap {
            put("deviceId", deviceId)
            put("deviceName", deviceName)
            // El rol de registro solo se manda cuando es "alumno".
            if (registrationRole == "alumno") put("rolRegistro", registrationRole)
            legacyDeviceId?.let { put("legacyDeviceId", it) }
            cerrarSesion?.let { put("cerrar", it) }
        }
        // Taken before the call so the midpoint of request and response approximates the client
        // moment the server stamped its time.
        val requestStartedAt = System.currentTimeMillis()
        val result = try {
            fn.getHttpsCallable("iniciarSesionMovil")
                .call(payload).await()
        } catch (error: FirebaseFunctionsException) {
            // El error de límite de sesiones se convierte en su propia excepción.
            throw limiteDeSesiones(error) ?: error
        }
        // A non-map payload or a missing or non-string token ends the call with
        // IllegalStateException before any sign-in.
        val data = result.data as? Map<*, *> ?: error("Respuesta inválida")
        val customToken = data["token"] as? String ?: error("Respuesta sin token")
        // Sign-in comes before deleting the legacy file, so a failure here keeps the file for the
        // next attempt.
        authService.signInWithCustomToken(customToken).await()
        // El identificador heredado ya se envió; se borra su archivo.
        if (legacyDeviceId != null) runCatching { legacyFile.delete() }
        val serverTime = parseIsoMillis(data["serverTime"] as? String)
        // Example: request at 1000 ms, response at 1400 ms, midpoint 1200; a server time of 1500
        // gives an offset of 300 ms. A null serverTime gives 0.
        val clientMidpoint = (requestStartedAt + System.currentTimeMillis()) / 2
        // Flags are true only on exact matches (the string en_espera, the boolean true); other or
        // absent values map to false.
        return MobileSessionResult(
            enEspera = data["estado"] == "en_espera",
            activoDesdeMillis = parseIsoMillis(data["activoDesde"] as? String) ?: 0L,
            serverOffsetMillis = serverTime?.minus(clientMidpoint) ?: 0L,
            replaced = data["replaced"] == true,
            cancelled = data["cancelado"] == true,
            previousDeviceName = data["previousDeviceName"] as? String,
            cerrada = data["cerrada"] as? String,
        )
    }

    override suspend fun listarSesiones(): SesionesAbiertas =
        gestionarSesiones(mapOf("accion" to "listar"))

    override suspend fun cerrarSesion(id: String): SesionesAbiertas =
        gestionarSesiones(mapOf("accion" to "cerrar", "id" to id))

    // Llama a la función gestionarSesiones del servidor y lee las sesiones abiertas.
    private suspend fun gestionarSesiones(payload: Map<String, String>): SesionesAbiertas {
        val fn = checkNotNull(functions) { "Cloud Functions no está disponible" }
        val data = fn.getHttpsCallable("gestionarSesiones").call(payload).await()
            .data as? Map<*, *> ?: error("Respuesta inválida")
        return leerSesionesAbiertas(data)
    }

    override suspend fun tokenDeviceId(): String? {
        // No signed-in user gives null; getIdToken(false) may reuse a cached token, and any
        // failure or non-string claim also yields null.
        val service = auth?.currentUser ?: return null
        return runCatching { service.getIdToken(false).await().claims["mobileDeviceId"] as? String }
            .getOrNull()
    }

    override fun observeActiveDevice(uid: String): Flow<ActiveMobileDevice?> {
        val firestore = db ?: return emptyFlow()
        return callbackFlow {
            // Se observa el documento de sesión móvil del usuario; sin dispositivo activo se emite null.
            val mainReg = firestore.collection("sesionesMoviles").document(uid)
                .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) return@addSnapshotListener
                val sessionDeviceId = snapshot.getString("deviceId")
                val multiple = snapshot.getBoolean("multisesion") == true
                // A record counts as active when it has a deviceId or multisesion is true; in
                // multi-session mode a missing deviceId becomes an empty string.
                val device = if (sessionDeviceId != null || multiple) {
                    ActiveMobileDevice(
                        deviceId = sessionDeviceId.orEmpty(),
                        deviceName = snapshot.getString("deviceName")
                            ?: "otro celular",
                        activoDesdeMillis = snapshot.getTimestamp("activoDesde")?.toDate()?.time
                            ?: 0L,
                        multisesion = multiple,
                        equipos = (snapshot.get("equipos") as? Map<*, *>)
                            ?.keys?.mapNotNull { it as? String }?.toSet().orEmpty(),
                        desdeCache = snapshot.metadata.isFromCache,
                    )
                } else {
                    null
                }
                // trySend does not suspend; a value the channel cannot take is not delivered.
                trySend(device)
            }
            awaitClose {
                // Runs when the collector cancels, removing the listener so Firestore stops
                // pushing updates for this flow.
                mainReg.remove()
            }
        }
    }
}
