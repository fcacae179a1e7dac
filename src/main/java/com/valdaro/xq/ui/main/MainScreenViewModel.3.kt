package com.valdaro.xq.ui.main

import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.SessionRepository
import com.valdaro.xq.data.rechazoIngresoHuella
import com.valdaro.xq.seguridad.ErrorHuella
import com.valdaro.xq.seguridad.ResultadoFirma
import com.valdaro.xq.seguridad.mensajeErrorIngresoHuella
import com.valdaro.xq.seguridad.mensajeIngresoHuella
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainScreenViewModel : ViewModel() {
    private val sessionRepository = SessionRepository()
    private val bloqueo = XqApplication.instancia?.bloqueo
    private val ingresoHuella = XqApplication.instancia?.ingresoConHuella
    private val servidorHuella = XqApplication.instancia?.servidorIngresoHuella
    private val _dashboardState = MutableStateFlow(XqDashboardState())


    private var sincronizacionHuella: Job? = null

    fun ingresarConHuella() {
        // Returns quietly when fingerprint login is unavailable or no account is enrolled.
        val ingreso = ingresoHuella ?: return
        val servidor = servidorHuella ?: return
        val cuenta = ingreso.cuenta.value ?: return
        val auth = getAuth() ?: run {
            setFeedback("No se pudo iniciar el servicio de cuentas.", true)
            return
        }
        // This prevents a double submit. The flag is set before launch, so a second tap returns
        // here.
        if (_dashboardState.value.isAuthenticating) return
        marcarAutenticando(true)
        viewModelScope.launch {
            try {
                val deviceId = sessionRepository.deviceId
                // A fresh nonce is requested for every attempt, and that same nonce goes into the
                // signed message and the ingresar call, binding the signature to this uid, device
                // and request.
                val nonce = servidor.desafio(cuenta.uid, deviceId)
                val mensaje = mensajeIngresoHuella(cuenta.uid, deviceId, nonce)
                val firmado = ingreso.firmar(mensaje)
                when (firmado) {
                    is ResultadoFirma.Fallida -> {
                        if (firmado.error == ErrorHuella.LLAVE_INVALIDADA) {
                            // La llave quedó invalidada: se limpia la inscripción local.
                            ingreso.olvidar()
                        }
                        _dashboardState.update { it.copy(isAuthenticating = false) }
                        mensajeErrorIngresoHuella(firmado.error, firmado.detalle)
                            ?.let { setFeedback(it, true) }
                        return@launch
                    }
                    is ResultadoFirma.Lista -> {
                        // NO_WRAP keeps the signature on a single line with no newline characters.
                        val firma = Base64.encodeToString(firmado.firma, Base64.NO_WRAP)
                        val token = servidor.ingresar(cuenta.uid, deviceId, nonce, firma)
                        val user = auth.signInWithCustomToken(token).await().user
                            ?: error("Sin usuario")
                        bloqueo?.sesionIniciada(user.uid, true)
                        _dashboardState.update {
                            it.copy(
                                isLoggedIn = true,
                                uid = user.uid,
                                nombre = user.displayName?.takeIf { nombre -> nombre.isNotBlank() }
                                    ?: cuenta.nombre,
                                email = user.email ?: cuenta.email,
                                feedback = null,
                                feedbackError = false
                            )
                        }
                        startMobileSession(user.uid, freshLogin = true)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation must be rethrown so that a cleared viewModelScope stops the
                // coroutine instead of being reported as a failed fingerprint login.
                throw e
            } catch (e: Exception) {
                registrarErrorAuth("ingresar con huella", e)
                _dashboardState.update { it.copy(isAuthenticating = false) }
                val rechazo = rechazoIngresoHuella(e)
                // The first element of the pair is the message to show; when it is null, the
                // generic connection text is used. The second element says whether the server
                // rejected the key.
                if (rechazo?.second == true) {
                    // El servidor rechazó la llave: se olvida la inscripción local.
                    ingreso.olvidar()
                }
                setFeedback(
                    rechazo?.first ?: "No se pudo entrar con la huella. Revisá tu conexión y volvé a intentar.",
                    true
                )
            }
        }
    }

    fun olvidarIngresoConHuella() {
        val ingreso = ingresoHuella ?: return
        ingreso.olvidar()
        setFeedback(
            message = "Listo: para entrar vas a usar tu correo y contraseña o tu cuenta de Google.",
            isError = false
        )
    }

    /**
     * Mantiene alineada la inscripción local de la huella con la cuenta que tiene
     * la sesión abierta. Solo actúa con la sesión iniciada, el perfil cargado y sin
     * espera pendiente del equipo.
     */
    fun sincronizarIngresoConHuella(huellaActiva: Boolean) {
        val ingreso = ingresoHuella ?: return
        val servidor = servidorHuella ?: return
        val estado = _dashboardState.value
        // Nothing is done until the session is open, the profile is loaded and no device wait is
        // pending.
        if (!estado.isLoggedIn || !estado.perfilCargado || estado.deviceWaitUntilMillis != null) return
        val uid = estado.uid
        val local = ingreso.cuenta.value
        when {
            // Huella apagada con la llave de esta cuenta: se cancela la sincronización
            // pendiente, se olvida la llave y se desvincula en el servidor.
            !huellaActiva && local?.uid == uid -> {
                // The pending sync is cancelled first, so it cannot enroll a key again after this
                // one is forgotten.
                sincronizacionHuella?.cancel()
                ingreso.olvidar()
                viewModelScope.launch {
                    try {
                        servidor.desvincular()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        registrarErrorAuth("desvincular huella", e)
                    }
                }
            }
            // Huella activa y la llave local no es de esta cuenta: se vuelve a
            // sincronizar, sin lanzar otra tarea si ya hay una en curso.
            huellaActiva && local?.uid != uid -> {
                val actual = sincronizacionHuella
                // Only one sync runs at a time. A repeated call returns while the previous job is
                // still active.
                if (actual?.isActive == true) return
                sincronizacionHuella = viewModelScope.launch {
                    try {
                        // A key that belongs to another account is forgotten before a new key is
                        // enrolled for uid.
                        if (local != null) ingreso.olvidar()
                        val llavePublica = ingreso.inscribir(uid)
                        servidor.vincular(llavePublica)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        registrarErrorAuth("sincronizar huella", e)
                    }
                }
            }
            else -> Unit
        }
    }

    fun enterDemoSession(email: String = "docente@demo.example") {
        // With no signed-in user, a fixed local uid is used.
        val uid = getAuth()?.currentUser?.uid ?: "docente-xq-local"
        _dashboardState.update {
            it.copy(
                isLoggedIn = true,
                uid = uid,
                nombre = email.substringBefore("@").replaceFirstChar { char -> char.uppercase() },
                email = email,
                feedback = null,
                rol = "docente",
                esDemo = true
            )
        }
        refreshFromFirestore(uid)
    }

    fun signOut() {
        closeSession(null)
    }
}
