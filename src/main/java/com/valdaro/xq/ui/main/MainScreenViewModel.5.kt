package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.BuildConfig
import com.valdaro.xq.data.LimiteSesionesException
import com.valdaro.xq.data.MobileSessionResult
import com.valdaro.xq.data.SessionRepository
import com.google.firebase.functions.FirebaseFunctionsException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the dashboard state and runs session activation, listing and closing for the signed-in
 * uid.
 */
class MainScreenViewModel(
    private val backendBaseUrl: String = BuildConfig.BACKEND_BASE_URL,
    private val sessionRepository: SessionRepository,
) : ViewModel() {

    private val _dashboardState = MutableStateFlow(
        XqDashboardState(
            backendBaseUrl = xqEffectiveBackendBaseUrl(backendBaseUrl),
            uid = null,
            idToken = null,
            data = null,
            isLoading = false,
            error = null,
        ),
    )

    /** Offset del reloj del dispositivo respecto del servidor. */
    private var serverOffsetMillis: Long = 0L

    fun elegirSesionParaCerrar(id: String?) {
        val snapshot = _dashboardState.value
        val sesiones = snapshot.limiteSesiones ?: return
        // A null id means no session was chosen to close, so the account stays over its limit and
        // cannot enter.
        if (id == null) {
            forceSignOut("No se inició la sesión: tu cuenta ya tiene ${sesiones.maximo} sesiones abiertas. Cerrá alguna para entrar.")
            return
        }
        // The uid is captured before launching so the result can be checked against the account
        // still on screen.
        val uid = snapshot.uid
        // Clearing limiteSesiones first closes the picker and makes any repeated call stop at the
        // early return above, so one choice starts at most one activation.
        _dashboardState.update { it.copy(limiteSesiones = null) }
        viewModelScope.launch {
            try {
                val desenlace = sessionRepository.activateThisDevice(null, id)
                applyActivation(uid = uid, desenlace = desenlace)
            } catch (cancelado: CancellationException) {
                throw cancelado
            } catch (sinSesiones: LimiteSesionesException) {
                // Si en el reintento la cuenta sigue llena, mostrar el listado de nuevo.
                mostrarLimiteSesiones(sinSesiones)
                return@launch
            } catch (error: Exception) {
                forceSignOut("No se pudo vincular este celular con tu cuenta. Revisa tu conexión e intenta nuevamente.")
                return@launch
            }
            // El usuario pudo salirse de la cuenta mientras se activaba: no seguir.
            if (_dashboardState.value.uid != uid) return@launch
            continuarSesionMovil(uid = uid, activated = true)
        }
    }

    /**
     * Aplica el desenlace de cambio de dispositivo.
     *
     * - Si el servidor dejó la nueva sesión **en espera**, entra al modo de espera.
     * - Si el usuario volvió atrás (`cancelled`), avisa que se canceló el cambio.
     * - Si se cerró otra sesión, avisa en cuál.
     */
    private fun applyActivation(uid: String?, desenlace: MobileSessionResult) {
        // The offset is stored before branching, so every outcome, including a waiting one,
        // updates the clock correction.
        serverOffsetMillis = desenlace.serverOffsetMillis
        if (desenlace.enEspera) {
            enterDeviceWait(
                uid = uid,
                activoDesdeServerMillis = desenlace.activoDesdeMillis,
                previousName = desenlace.previousDeviceName,
            )
            return
        }
        if (desenlace.cancelled) {
            val nombre = desenlace.previousDeviceName ?: "otro celular"
            setFeedback("Volviste a tu celular vinculado: se canceló el cambio a $nombre.", false)
            return
        }
        desenlace.cerrada?.let { setFeedback("Se cerró la sesión en $it.", false) }
    }

    fun cargarSesionesAbiertas() {
        val uid = _dashboardState.value.uid
        val snapshot = _dashboardState.value
        // A load already in flight or a signed-out screen makes this a no-op.
        if (snapshot.cargandoSesiones || !snapshot.isLoggedIn) return
        _dashboardState.update {
            it.copy(cargandoSesiones = true, feedbackSesiones = null)
        }
        viewModelScope.launch {
            val sesiones = try {
                sessionRepository.listarSesiones()
            } catch (cancelado: CancellationException) {
                throw cancelado
            } catch (error: Exception) {
                // Solo actualizar si la pantalla todavia pertenece a esta misma cuenta.
                if (_dashboardState.value.uid == uid) {
                    _dashboardState.update {
                        it.copy(
                            cargandoSesiones = false,
                            feedbackSesiones = mensajeSesiones(error, "No se pudieron consultar las sesiones abiertas."),
                            feedbackSesionesIsError = true,
                        )
                    }
                }
                return@launch
            }
            if (_dashboardState.value.uid == uid) {
                _dashboardState.update { it.copy(cargandoSesiones = false, sesiones = sesiones) }
            }
        }
    }

    fun cerrarSesionAbierta(id: String) {
        val uid = _dashboardState.value.uid
        // This shares the cargandoSesiones flag with the listing, so a close and a list never run
        // at the same time.
        if (_dashboardState.value.cargandoSesiones) return
        _dashboardState.update {
            it.copy(cargandoSesiones = true, feedbackSesiones = null)
        }
        viewModelScope.launch {
            val resultado = try {
                sessionRepository.cerrarSesion(id)
            } catch (cancelado: CancellationException) {
                throw cancelado
            } catch (error: Exception) {
                // Solo actualizar si la pantalla todavia pertenece a esta misma cuenta.
                if (_dashboardState.value.uid == uid) {
                    _dashboardState.update {
                        it.copy(
                            cargandoSesiones = false,
                            feedbackSesiones = mensajeSesiones(error, "No se pudo cerrar la sesión. Intentá de nuevo."),
                            feedbackSesionesIsError = true,
                        )
                    }
                }
                return@launch
            }
            // El usuario pudo salirse de la cuenta mientras cerraba una sesion: no
            // repintar la pantalla de una cuenta nueva.
            if (_dashboardState.value.uid != uid) return@launch
            // The closed device's name falls back to a generic label when the response does not
            // name it.
            val nombre = resultado.cerrada ?: "ese dispositivo"
            _dashboardState.update {
                it.copy(
                    cargandoSesiones = false,
                    sesiones = resultado,
                    feedbackSesiones = "Se cerró la sesión en $nombre.",
                    feedbackSesionesIsError = false,
                )
            }
        }
    }

    private fun mensajeSesiones(error: Exception, mensajeGenerico: String): String {
        // Para estos codigos se muestra el mensaje que devuelve la funcion invocable.
        val code = (error as? FirebaseFunctionsException)?.code
        // Only these three codes show the message sent back by the callable function. Any other
        // code, a non-Firebase error, or a null or blank message falls back to mensajeGenerico.
        val porCodigo = code in setOf(
            FirebaseFunctionsException.Code.NOT_FOUND,
            FirebaseFunctionsException.Code.PERMISSION_DENIED,
            FirebaseFunctionsException.Code.FAILED_PRECONDITION,
        )
        return error.message?.takeIf { porCodigo && it.isNotBlank() } ?: mensajeGenerico
    }

}
