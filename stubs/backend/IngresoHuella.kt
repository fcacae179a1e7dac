// Stand-in for the server's fingerprint sign-in: each phone's public key, a one-time challenge, and its signature checked.
package backend

import com.google.firebase.auth.AuthServer
import com.google.firebase.functions.FirebaseFunctionsException.Code
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** ingresoHuella/{uid}: equipos {deviceId → {llavePublica, registradaEn, desafio?, desafioVence?}}. */
internal object IngresoHuella {
    private const val PREFIJO = "nandu-ingreso-huella:v1"
    private const val VIGENCIA_DESAFIO_MS = 5L * 60 * 1000
    private const val SIN_HUELLA = "La huella ya no está habilitada en este celular. Entrá con tu correo y contraseña."

    fun registrar(p: Pedido): Any? {
        val uid = p.autenticado()
        val deviceId = p.texto("deviceId")
        val llavePublica = p.texto("llavePublica")
        runCatching { llave(llavePublica) }.getOrElse { throw falla(Code.INVALID_ARGUMENT, "La llave pública no es válida.") }
        guardar(uid) { it[deviceId] = mapOf("llavePublica" to llavePublica, "registradaEn" to marca(System.currentTimeMillis())) }
        return mapOf("registrada" to true)
    }

    /** Forgets the key of the caller's phone (the session's device), or every key of the account. */
    fun quitar(p: Pedido): Any? {
        val uid = p.autenticado()
        val deviceId = p.claims["mobileDeviceId"] as? String
        guardar(uid) { equipos -> if (deviceId != null) equipos.remove(deviceId) else equipos.clear() }
        return mapOf("quitada" to true)
    }

    fun desafio(p: Pedido): Any? {
        val uid = p.texto("uid")
        val deviceId = p.texto("deviceId")
        registrada(uid, deviceId)
        val desafio = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
        guardar(uid) {
            it[deviceId] = it[deviceId].comoMapa() +
                mapOf("desafio" to desafio, "desafioVence" to System.currentTimeMillis() + VIGENCIA_DESAFIO_MS)
        }
        return mapOf("desafio" to desafio)
    }

    fun ingresar(p: Pedido): Any? {
        val uid = p.texto("uid")
        val deviceId = p.texto("deviceId")
        val desafio = p.texto("desafio")
        val firma = p.texto("firma")
        val equipo = registrada(uid, deviceId)
        // A challenge serves one attempt, right or wrong.
        guardar(uid) { it[deviceId] = equipo - setOf("desafio", "desafioVence") }
        val vence = equipo["desafioVence"].enMillis() ?: 0L
        if (equipo["desafio"] != desafio || vence < System.currentTimeMillis()) {
            throw falla(Code.PERMISSION_DENIED, "El pedido de ingreso venció. Volvé a intentarlo.")
        }
        val valida = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(llave(equipo["llavePublica"] as String))
                update("$PREFIJO|$uid|$deviceId|$desafio".toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(firma))
            }
        }.getOrDefault(false)
        if (!valida) throw falla(Code.PERMISSION_DENIED, "La huella no se pudo comprobar. Volvé a intentarlo.")
        return mapOf("token" to AuthServer.createCustomToken(uid))
    }

    private fun registrada(uid: String, deviceId: String): Map<String, Any?> {
        if (AuthServer.getUser(uid) == null) throw falla(Code.FAILED_PRECONDITION, SIN_HUELLA)
        return documento("ingresoHuella", uid).leer()?.get("equipos").comoMapa()[deviceId]?.comoMapa()
            ?.takeIf { it["llavePublica"] is String }
            ?: throw falla(Code.FAILED_PRECONDITION, SIN_HUELLA)
    }

    private fun guardar(uid: String, cambio: (MutableMap<String, Any?>) -> Unit) {
        val ref = documento("ingresoHuella", uid)
        val equipos = LinkedHashMap(ref.leer()?.get("equipos").comoMapa())
        cambio(equipos)
        ref.escribir(mapOf("equipos" to equipos))
    }

    private fun llave(base64: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64)))
}
