// Stand-in for billing (Mercado Pago): no payment is ever recorded, so an account has its trial and then expires.
package backend

import com.google.firebase.auth.AuthServer
import java.util.concurrent.ConcurrentHashMap

object Facturacion {
    /** The trial the app itself assumes, counted from the account's creation. */
    const val DIAS_PRUEBA = 20
    private const val DIA_MS = 24L * 60 * 60 * 1000

    private val pagas = ConcurrentHashMap.newKeySet<String>()

    class Plan(val estado: String, val diasRestantesTrial: Int, val trialTerminaMillis: Long?) {
        val pago: Boolean get() = estado == "active"
        val accesoEscritura: Boolean get() = estado != "expired"
    }

    fun plan(uid: String, ahora: Long = System.currentTimeMillis()): Plan {
        if (uid in pagas) return Plan("active", 0, null)
        val creada = AuthServer.getUser(uid)?.createdAtMillis ?: return Plan("expired", 0, null)
        val termina = creada + DIAS_PRUEBA * DIA_MS
        val restantes = ((termina - ahora + DIA_MS - 1) / DIA_MS).toInt().coerceAtLeast(0)
        return Plan(if (ahora < termina) "trial" else "expired", restantes, termina)
    }

    /** Test hook, for test code only: records a payment for [uid]. */
    fun marcarPagaParaPruebas(uid: String) {
        pagas += uid
    }

    /** Test hook: forgets every payment. */
    fun reiniciar() = pagas.clear()
}
