// Stand-in for the server's account lookup: who a teacher may share with, for teachers whose plan allows sharing.
package backend

import com.google.firebase.auth.AuthServer
import com.google.firebase.functions.FirebaseFunctionsException.Code

internal object Usuarios {
    fun buscarUsuario(p: Pedido): Any? {
        val uid = p.autenticado()
        val email = p.texto("email").lowercase()
        if (!Facturacion.plan(uid).pago) {
            throw falla(Code.FAILED_PRECONDITION, "Para compartir recursos necesitás la suscripción activa.")
        }
        val cuenta = AuthServer.getUserByEmail(email) ?: return mapOf("existe" to false)
        val perfil = documento("usuarios", cuenta.uid).leer().orEmpty()
        return mapOf(
            "existe" to true,
            "uid" to cuenta.uid,
            "email" to cuenta.email,
            "displayName" to ((perfil["displayName"] as? String)?.takeIf { it.isNotBlank() } ?: cuenta.displayName.orEmpty()),
        )
    }
}
