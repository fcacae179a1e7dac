package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// This excerpt holds the Mercado Pago cancellation flow of MainScreenViewModel and two small
// value classes it uses. Members used here but declared elsewhere:
//   fun setFeedback(message: String, isError: Boolean)
//   fun refreshSubscriptionState(syncRemote: Boolean)
class MainScreenViewModel(
    private val repository: XqRepository = XqRepository(),
    authRepository: AuthRepository = AuthRepository(),
) : ViewModel() {

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    fun cancelMercadoPagoSubscription() {
        viewModelScope.launch {
            _dashboardState.update { it.copy(budgetUpdating = true) }
            try {
                Firebase.functions("us-central1")
                    .getHttpsCallable("cancelarSuscripcionMercadoPago")
                    .call(emptyMap<String, Any>())
                    .await()
                // Reached only when await returns, because a failed call throws first and skips
                // both the refresh and the success message.
                refreshSubscriptionState(syncRemote = true)
                setFeedback("Se canceló el débito automático de Mercado Pago.", isError = false)
            } catch (exception: Exception) {
                // Falls back to a generic message when the exception carries none.
                setFeedback(
                    exception.message ?: "No se pudo cancelar el débito automático.",
                    isError = true,
                )
            } finally {
                // This runs on success and on failure, so budgetUpdating never stays true after
                // the call ends.
                _dashboardState.update { it.copy(budgetUpdating = false) }
            }
        }
    }

    private data class CursoDeMateria(
        val materia: String,
        val turno: String,
        val division: String,
    )

    /**
     * Generated equals and hashCode compare the ByteArray by reference, so two reads of identical
     * content are unequal.
     */
    private data class ArchivoLeido(
        val nombre: String,
        val mime: String,
        val bytes: ByteArray,
    )
}
