// Stand-in for billing (Mercado Pago): nothing here records a payment, so an account has its trial and then expires; only a test puts a payment in the ledger (pagos), which makes the account paid.
package backend

import com.google.firebase.auth.AuthServer
import java.util.concurrent.CopyOnWriteArrayList

object Facturacion {
    /** The trial the app itself assumes, counted from the account's creation. */
    const val DIAS_PRUEBA = 20
    const val DIA_MS = 24L * 60 * 60 * 1000
    /** The days one payment pays for. */
    const val DIAS_PAGO = 30

    /**
     * A payment in the ledger: order [ordenId] of [uid] for [centavos], paid at [fechaMillis] for the [DIAS_PAGO] days from then;
     * [preapprovalId] names the automatic debit it was charged by, if any.
     */
    class Pago(val ordenId: String, val uid: String, val centavos: Long, val fechaMillis: Long, val preapprovalId: String? = null) {
        val hastaMillis get() = fechaMillis + DIAS_PAGO * DIA_MS
        /** The code of the refund request, once one was asked for. */
        @Volatile var solicitud: String? = null
        /** Until the debit is cancelled. */
        @Volatile var debitoActivo = preapprovalId != null
    }

    /** The ledger of recorded payments. Nothing in the app or the stand-ins adds to it; a test does. */
    val pagos: MutableList<Pago> = CopyOnWriteArrayList()

    class Plan(val estado: String, val diasRestantesTrial: Int, val trialTerminaMillis: Long?) {
        val pago: Boolean get() = estado == "active"
        val accesoEscritura: Boolean get() = estado != "expired"
    }

    fun pagosDe(uid: String) = pagos.filter { it.uid == uid }

    fun plan(uid: String, ahora: Long = System.currentTimeMillis()): Plan {
        if (pagosDe(uid).any { it.hastaMillis > ahora }) return Plan("active", 0, null)
        val creada = AuthServer.getUser(uid)?.createdAtMillis ?: return Plan("expired", 0, null)
        val termina = creada + DIAS_PRUEBA * DIA_MS
        val restantes = ((termina - ahora + DIA_MS - 1) / DIA_MS).toInt().coerceAtLeast(0)
        return Plan(if (ahora < termina) "trial" else "expired", restantes, termina)
    }

    /** Test hook: forgets every payment. */
    fun reiniciar() = pagos.clear()
}
