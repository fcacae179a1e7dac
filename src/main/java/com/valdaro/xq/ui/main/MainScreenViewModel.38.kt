package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

class MainScreenViewModel : ViewModel() {
    private val _dashboardState = MutableStateFlow(XqDashboardState())
    private val _misPagos = MutableStateFlow(MisPagosEstado())

    fun pedirDevolucion(pago: PagoCuenta, sinUso: Boolean, alTerminar: () -> Unit) {
        // Snapshot taken before any suspension, so the uid checks after the call can tell whether
        // the session changed while it ran.
        val sesion = _dashboardState.value
        // A second request is ignored while one is still in flight.
        if (_misPagos.value.enviando) return
        viewModelScope.launch {
            _misPagos.update { it.copy(enviando = true) }
            try {
                val resultado = Firebase.functions("us-central1")
                    .getHttpsCallable("pedirDevolucionPago")
                    .call(hashMapOf("ordenId" to pago.id, "sinUso" to sinUso))
                    .await()
                @Suppress("UNCHECKED_CAST")
                val datos = resultado.data as? Map<String, Any?>
                @Suppress("UNCHECKED_CAST")
                val solicitud = datos?.get("solicitud") as? Map<String, Any?>
                // A missing code still yields a message, just with an empty code.
                val codigo = solicitud?.get("codigo") as? String ?: ""
                // The amount is optional; Number covers any numeric type the callable returns.
                val importe = (solicitud?.get("importeCentavos") as? Number)?.toLong()
                // Si la sesión cambió mientras tanto, no se informa el resultado.
                if (_dashboardState.value.uid != sesion.uid) return@launch
                setFeedback(
                    "Recibimos tu pedido. Código $codigo" +
                        (importe?.let { ": corresponde devolver ${formatearCentavos(it)}" } ?: "") +
                        ". Te avisamos cuando esté hecha.",
                    isError = false
                )
                // Runs only on success in the same session; the list reload follows.
                alTerminar()
                cargarMisPagos()
            } catch (e: Exception) {
                // Errors from a previous session are dropped too, but finally still clears
                // enviando.
                if (_dashboardState.value.uid != sesion.uid) return@launch
                setFeedback(e.message ?: "No se pudo registrar el pedido.", isError = true)
            } finally {
                _misPagos.update { it.copy(enviando = false) }
            }
        }
    }

    fun startMercadoPagoSubscription(payerEmail: String, onOpenUrl: (String) -> Unit) {
        val cleanEmail = payerEmail.trim()
        // Only requires an '@'; the trimmed value is what gets sent.
        if (!cleanEmail.contains("@")) {
            setFeedback("Ingresá un correo electrónico válido para el pago.", isError = true)
            return
        }
        viewModelScope.launch {
            _dashboardState.update { it.copy(procesando = true) }
            try {
                val result = Firebase.functions("us-central1")
                    .getHttpsCallable("crearSuscripcionMercadoPago")
                    .call(
                        hashMapOf(
                            "payerEmail" to cleanEmail,
                            "backUrl" to "https://pagos.example/"
                        )
                    )
                    .await()
                @Suppress("UNCHECKED_CAST")
                val data = result.data as? Map<String, Any?>
                val initPoint = data?.get("initPoint") as? String
                // A missing or blank link is raised as an error so the catch shows feedback.
                if (initPoint.isNullOrBlank()) {
                    throw IllegalStateException("Mercado Pago no devolvió el enlace de pago.")
                }
                onOpenUrl(initPoint)
            } catch (e: Exception) {
                setFeedback(e.message ?: "No se pudo iniciar el pago en Mercado Pago.", isError = true)
            } finally {
                _dashboardState.update { it.copy(procesando = false) }
            }
        }
    }
}
