package com.valdaro.xq.ui.main

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.SessionRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(
    private val sessionRepository: SessionRepository,
) : ViewModel() {

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    private var profileJob: Job? = null
    private var sessionDataLoaded = false

    // Completa el paso de bienvenida: valida el usuario conectado y el rol elegido,
    // guarda el perfil inicial en segundo plano e inicia la sesión del rol.
    fun completarBienvenida(rol: String, apellidoYNombre: String, dni: String) {
        val state = _dashboardState.value
        // Returns with no feedback when nobody is signed in or the signed-in uid no longer matches
        // the screen state.
        val currentUser = getAuth()?.currentUser?.takeIf { it.uid == state.uid } ?: return
        if (profileJob?.isActive == true) return
        if (state.isAuthenticating) return
        if (rol !in OPCIONES_ROL.map { it.clave }) return

        // Los datos del perfil de alumno solo se validan y guardan cuando el rol
        // elegido es «alumno».
        val datosAlumno = if (rol == "alumno") {
            val base = conApellidoYNombre(state.datosPerfil, apellidoYNombre)
            if (base == null || !base.nombreRegistrado) {
                setFeedback("Ingresá tu apellido y nombre separados por una coma.", isError = true)
                return
            }
            // A DNI already on the account takes precedence over the one typed; the typed one is
            // used only when that is missing or invalid.
            val dniFinal = normalizarDniDeCuenta(base.dni) ?: normalizarDniDeCuenta(dni)
            if (dniFinal == null) {
                setFeedback("Ingresá un DNI de 7 a 9 dígitos.", isError = true)
                return
            }
            base.copy(dni = dniFinal)
        } else null

        // El nombre visible de la cuenta se limita a 200 caracteres.
        val nombreDeCuenta = currentUser.displayName?.trim()?.take(200)

        // Set before launching so that a second call, checked against isAuthenticating above, is
        // ignored until the finally block clears it.
        _dashboardState.update {
            it.copy(
                isAuthenticating = true,
                statusMessage = null,
            )
        }

        // El guardado corre en segundo plano; el trabajo queda en profileJob para no
        // lanzar otro mientras siga activo.
        profileJob = viewModelScope.launch {
            try {
                val uid = currentUser.uid
                val email = currentUser.email ?: ""
                val rolGuardado = guardarPerfilInicial(
                    uid = uid,
                    email = email,
                    nombreDeCuenta = nombreDeCuenta,
                    rol = rol,
                    datosAlumno = datosAlumno,
                )
                // Para alumnos, el dispositivo se activa antes de iniciar la sesión del rol.
                if (rolGuardado == "alumno") {
                    try {
                        val resultado = sessionRepository.activateThisDevice(rolGuardado)
                        applyActivation(uid, resultado)
                        if (resultado.enEspera) {
                            // Queda pendiente una nueva lectura de los datos de sesión.
                            sessionDataLoaded = false
                            // Returning here still runs the finally block, so isAuthenticating is
                            // cleared.
                            return@launch
                        }
                    } catch (e: CancellationException) {
                        // Rethrowing keeps cancellation of viewModelScope from being absorbed as
                        // an activation failure.
                        throw e
                    } catch (e: Exception) {
                        // Un fallo al activar el dispositivo no impide cargar el perfil.
                    }
                }
                // Without a confirmed profile the role session is not started; the finally block
                // still clears isAuthenticating.
                val perfilConfirmado = loadAccountProfile(uid) ?: return@launch
                // Mientras haya una espera de dispositivo en curso, la sesión del rol
                // no se inicia.
                if (_dashboardState.value.deviceWaitUntilMillis == null) {
                    startRoleSession(uid, perfilConfirmado)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not reported to the user as a failed save.
                throw e
            } catch (e: Exception) {
                // A logging failure is absorbed so the feedback below is still published.
                runCatching { Log.w("Nandu", "No se pudo guardar el perfil inicial", e) }
                // Solo se publica el error si la sesión sigue abierta con el mismo usuario.
                if (_dashboardState.value.uid == currentUser.uid) {
                    setFeedback(
                        "No se pudo guardar. Revisá tu conexión e intentá de nuevo.",
                        isError = true,
                    )
                }
            } finally {
                // El guardado ya terminó en cualquiera de sus salidas: se libera el
                // estado de espera.
                _dashboardState.update { it.copy(isAuthenticating = false) }
            }
        }
    }
}
