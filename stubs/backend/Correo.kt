// Stand-in for the server's callable that readies the verification mail: the account gets the name the mail greets it by.
package backend

import com.google.firebase.auth.AuthServer
import com.google.firebase.functions.FirebaseFunctionsException.Code

internal object Correo {
    /** Without a display name, the account takes its profile's name, else its address's user part. */
    fun prepararCorreoVerificacion(p: Pedido): Any? {
        val cuenta = AuthServer.getUser(p.autenticado()) ?: throw falla(Code.NOT_FOUND, "La cuenta ya no existe.")
        if (cuenta.displayName.isNullOrBlank()) {
            cuenta.displayName = (documento("usuarios", cuenta.uid).leer()?.get("displayName") as? String)?.takeIf { it.isNotBlank() }
                ?: cuenta.email?.substringBefore('@')
        }
        return mapOf("nombre" to cuenta.displayName)
    }
}
