package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainScreenViewModel : ViewModel() {

    private val _dashboardState = MutableStateFlow(XqDashboardState())
    private val _misPagos = MutableStateFlow(MisPagosEstado())
    val misPagos: StateFlow<MisPagosEstado> = _misPagos

    fun refreshSubscriptionState(syncRemote: Boolean) {
        val current = _dashboardState.value
        // Skips users with no role and read-only students. A non-sync refresh is dropped while one
        // is already running, but a syncRemote call always goes ahead.
        if (current.userRole.isBlank() || current.isAlumnoReadOnly ||
            (current.isProcessingSubscription && !syncRemote)
        ) return
        val uid = current.uid
        viewModelScope.launch {
            _dashboardState.update { it.copy(isProcessingSubscription = true) }
            try {
                val snap = Firebase.functions("us-central1")
                    .getHttpsCallable("obtenerEstadoSuscripcion")
                    .call(hashMapOf("syncRemote" to syncRemote))
                    .await()
                // A non-map response ends the call silently; the finally block still clears the
                // processing flag.
                val payload = snap.data as? Map<*, *> ?: return@launch
                // Ignore the response if the signed-in user changed while the call was running.
                if (_dashboardState.value.uid != uid) return@launch
                // Missing fields fall back to a trial with write access, 20 trial days and 15 days
                // of file retention. Payments count as enabled unless the field is exactly false;
                // the other flags count only when exactly true.
                updateSubscriptionState(SuscripcionStateInfo(
                    estado = payload["estado"] as? String ?: "trial",
                    accesoEscritura = payload["accesoEscritura"] as? Boolean ?: true,
                    diasRestantesTrial = (payload["diasRestantesTrial"] as? Number)?.toInt() ?: 20,
                    trialDays = (payload["trialDays"] as? Number)?.toInt() ?: 20,
                    trialEndsAt = payload["trialEndsAt"] as? String ?: "",
                    montoArs = montoPositivo(payload["montoArs"]),
                    cotizacionDolar = leerCotizacionSuscripcion(payload["cotizacionDolar"]),
                    cotizacionReferencia = leerCotizacionSuscripcion(payload["cotizacionReferencia"]),
                    pagosHabilitados = payload["pagosHabilitados"] != false,
                    pagosDePrueba = payload["pagosDePrueba"] == true,
                    esPropietario = payload["propietario"] == true,
                    modalidadPago = payload["modalidadPago"] as? String,
                    pagoMensualHasta = payload["pagoMensualHasta"] as? String,
                    estadoPagoMensual = payload["estadoPagoMensual"] as? String,
                    mpPreapprovalId = payload["mpPreapprovalId"] as? String,
                    mpPlanId = payload["mpPlanId"] as? String,
                    mpStatus = payload["mpStatus"] as? String,
                    mpInitPoint = payload["mpInitPoint"] as? String,
                    mpPayerEmail = payload["mpPayerEmail"] as? String,
                    diasConservacionArchivos = (payload["diasConservacionArchivos"] as? Number)?.toInt() ?: 15,
                    archivosEliminarDesde = payload["archivosEliminarDesde"] as? String,
                    archivosEliminadosAt = payload["archivosEliminadosAt"] as? String,
                    evaluativosMultipleHabilitados = payload["evaluativosMultipleHabilitados"] == true
                ))
            } catch (e: Exception) {
                // Errors reach the user only for an explicit sync that still belongs to the same
                // user.
                if (syncRemote && _dashboardState.value.uid == uid) {
                    setFeedback(e.message ?: "No se pudo verificar la suscripción.", true)
                }
            } finally {
                // Clears the flag only for the user who started the call, so another user's state
                // is left as it is.
                _dashboardState.update {
                    if (it.uid == uid) it.copy(isProcessingSubscription = false) else it
                }
            }
        }
    }

    fun cargarMisPagos() {
        // The return inside let leaves cargarMisPagos itself, so nothing is launched for an
        // unusable session.
        val uid = _dashboardState.value.let { state ->
            if (state.uid.isBlank() || state.userRole.isBlank() || state.isAlumnoReadOnly) return
            state.uid
        }
        viewModelScope.launch {
            // Clears any earlier error as a new load starts.
            _misPagos.update { it.copy(cargando = true, error = null) }
            try {
                val snap = Firebase.functions("us-central1")
                    .getHttpsCallable("listarMisPagos")
                    .call(emptyMap<String, Any?>())
                    .await()
                // Results are dropped if the signed-in user changed during the call.
                if (_dashboardState.value.uid != uid) return@launch
                _misPagos.update {
                    it.copy(cargando = false, pagos = leerPagos(snap.data))
                }
            } catch (e: Exception) {
                if (_dashboardState.value.uid != uid) return@launch
                _misPagos.update {
                    it.copy(
                        cargando = false,
                        error = "No se pudieron cargar tus pagos. Probá de nuevo en unos minutos."
                    )
                }
            }
        }
    }

}
