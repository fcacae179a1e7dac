package com.valdaro.xq.seguridad

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Decide CUÁNDO volver a pedir la huella. Es el único lugar que lo decide, por eso es todo
 * puro: sin Android adentro.
 *
 * 1) Al restaurar la sesión ([sesionRestaurada]), si la persona prendió el interruptor, la app
 *    arranca bloqueada.
 * 2) Al iniciar sesión ([sesionIniciada]), se pide solo si el interruptor está prendido y no se
 *    entró con contraseña.
 *
 * Mientras la sesión sigue, el bloqueo responde a "la app salió de la vista": si vuelve dentro
 * de la demora no se pide nada; si tardó más, se pide al volver. Con demora cero se bloquea
 * apenas sale.
 */
class ControlBloqueo(
    private val almacen: AlmacenBloqueo,

    /** De dónde sale "ahora", en milisegundos. */
    private val reloj: () -> Long,

    /** Si el celular se bloquea con PIN, contraseña o patrón. */
    private val celularProtegido: () -> Boolean,
) {
    /**
     * The stored delay is checked on load, so a value outside the selector starts as 60_000. No
     * uid is set yet, so bloquear() has no effect until a session starts.
     */
    private val _estado = MutableStateFlow(
        EstadoBloqueo(
            demoraMs = demoraValida(almacen.demoraMs()),
            ocultarContenido = almacen.ocultarContenido(),
        )
    )
    val estado: StateFlow<EstadoBloqueo> = _estado.asStateFlow()

    // Estas dos no se publican en el estado: alcanza con el bloqueo.
    private var enPrimerPlano = true
    /**
     * Null means no exit is waiting to be checked. Session changes and a successful fingerprint
     * clear it, so an earlier absence cannot lock later.
     */
    private var enSegundoPlanDesde: Long? = null

    fun celularSinBloqueoDePantalla() = !celularProtegido()

    /** Vuelve la misma sesión que ya había (recreación o proceso restaurado). */
    fun sesionRestaurada(uid: String) {
        // Si la cuenta es la misma, el estado de este proceso sigue siendo válido.
        if (_estado.value.uid == uid) return

        val prendido = almacen.activoPara(uid)
        // A background time recorded before this session must not lock the restored one when the
        // app comes back.
        enSegundoPlanDesde = null
        _estado.update {
            it.copy(
                uid = uid,
                activo = prendido,
                // Con el interruptor prendido, la sesión restaurada arranca bloqueada.
                bloqueada = prendido,
                autenticando = null,
                errorDesbloqueo = null,
                ofrecido = almacen.ofrecidoPara(uid),
            )
        }
    }

    /** El usuario entró por la pantalla de ingreso. */
    fun sesionIniciada(uid: String, conContrasena: Boolean) {
        val prendido = almacen.activoPara(uid)
        // Cleared for the same reason as in sesionRestaurada.
        enSegundoPlanDesde = null
        _estado.update {
            it.copy(
                uid = uid,
                activo = prendido,
                // Si acaba de ingresar con su contraseña, no se le pide además la huella.
                bloqueada = prendido && !conContrasena,
                autenticando = null,
                errorDesbloqueo = null,
                ofrecido = almacen.ofrecidoPara(uid),
            )
        }
    }

    fun sesionCerrada() {
        enSegundoPlanDesde = null
        // Se conservan solo las preferencias (demora y ocultar contenido); el resto vuelve a
        // cero porque pertenece a una sesión que ya no existe.
        _estado.update {
            // Everything else goes back to the defaults: uid null, unlocked, with no
            // authentication, message or notice.
            EstadoBloqueo(demoraMs = it.demoraMs, ocultarContenido = it.ocultarContenido)
        }
    }

    /**
     * La app ya no está a la vista. Se anota desde cuándo; la demora se evalúa al volver.
     * Con una autenticación en curso no se bloquea.
     */
    fun alSalirDePrimerPlano() {
        enPrimerPlano = false
        // The time is recorded even during an authentication. retomarReglaPendiente checks it once
        // that ends.
        enSegundoPlanDesde = reloj()
        // Con demora cero no hace falta esperar a que vuelva.
        if (_estado.value.autenticando == null && _estado.value.demoraMs == 0L) bloquear()
    }

    fun alVolverAPrimerPlano() {
        enPrimerPlano = true
        // Con una autenticación en curso la demora queda pendiente.
        if (_estado.value.autenticando == null) aplicarDemora()
    }

    /** Bloquea si la app estuvo fuera de la vista al menos la demora configurada. */
    private fun aplicarDemora() {
        // Without a recorded exit, such as a repeated call or one after a successful fingerprint,
        // returning never locks. Clearing it means each exit is checked only once.
        val desde = enSegundoPlanDesde ?: return
        enSegundoPlanDesde = null
        // Equality locks. With a 60_000 delay, leaving at 1_000 and returning at 61_000 locks, but
        // returning at 60_999 does not.
        if (reloj() - desde >= _estado.value.demoraMs) bloquear()
    }

    /** Solo bloquea con el interruptor prendido, una sesión abierta y sin bloqueo previo. */
    private fun bloquear() = _estado.update {
        // Calling it again on a locked app changes nothing, so the error shown on the lock screen
        // is kept.
        if (it.activo && it.uid != null && !it.bloqueada) {
            it.copy(bloqueada = true, errorDesbloqueo = null)
        } else {
            it
        }
    }

    /** Aplica la regla de bloqueo que quedó en suspenso mientras se autenticaba. */
    private fun retomarReglaPendiente() {
        if (enPrimerPlano) aplicarDemora() else if (_estado.value.demoraMs == 0L) bloquear()
    }

    /**
     * Contesta si se puede pedir la huella para [motivo] y, si se puede, la marca en curso.
     */
    fun iniciarAutenticacion(motivo: MotivoHuella): Boolean {
        val actual = _estado.value
        // Only one authentication runs at a time. Turning it on or off is only allowed while
        // unlocked.
        val puede = actual.uid != null && actual.autenticando == null && when (motivo) {
            MotivoHuella.DESBLOQUEAR -> actual.bloqueada
            MotivoHuella.ACTIVAR -> !actual.activo && !actual.bloqueada
            MotivoHuella.DESACTIVAR -> actual.activo && !actual.bloqueada
        }
        if (puede) {
            _estado.update { it.copy(autenticando = motivo, errorDesbloqueo = null) }
        }
        return puede
    }

    fun autenticacionExitosa() {
        val actual = _estado.value
        val motivo = actual.autenticando ?: return
        // Time spent in the fingerprint prompt does not count as an absence. Unlike a failure,
        // success drops any pending lock rule.
        enSegundoPlanDesde = null
        // Sin sesión no hay dónde guardar nada: solo se termina la autenticación.
        val uid = actual.uid
        if (uid == null) {
            _estado.update { it.copy(autenticando = null) }
            return
        }

        when (motivo) {
            MotivoHuella.DESBLOQUEAR -> _estado.update {
                it.copy(bloqueada = false, autenticando = null, errorDesbloqueo = null)
            }
            MotivoHuella.ACTIVAR -> {
                // It is saved before the state changes, so the published state never shows it on
                // while storage still has it off.
                almacen.guardarActivo(uid, true)
                // Activar también cuenta como respuesta al ofrecimiento.
                almacen.marcarOfrecido(uid)
                _estado.update {
                    it.copy(
                        activo = true,
                        autenticando = null,
                        ofrecido = true,
                        aviso = AvisoBloqueo("Listo: desde ahora Ñandú te pide la huella para abrirse.", false),
                    )
                }
            }
            MotivoHuella.DESACTIVAR -> {
                almacen.guardarActivo(uid, false)
                _estado.update {
                    it.copy(
                        activo = false,
                        bloqueada = false,
                        autenticando = null,
                        aviso = AvisoBloqueo("Desactivaste el desbloqueo con huella.", false),
                    )
                }
            }
        }
    }

    fun autenticacionFallida(error: ErrorHuella, detalle: String? = null) {
        // A result with no authentication in progress is ignored.
        val motivo = _estado.value.autenticando ?: return
        _estado.update {
            if (motivo == MotivoHuella.DESBLOQUEAR) {
                // Sigue bloqueada: el error nuevo pisa al viejo y se puede volver a intentar.
                it.copy(autenticando = null, errorDesbloqueo = mensajeErrorDesbloqueo(error, detalle))
            } else {
                // Sin aviso nuevo (por ejemplo, al cancelar) queda el que hubiera.
                it.copy(
                    autenticando = null,
                    aviso = avisoErrorHuella(motivo, error, detalle) ?: it.aviso,
                )
            }
        }
        // After a failed unlock the app is still locked, so only a failed ACTIVAR or DESACTIVAR
        // can lock here.
        retomarReglaPendiente()
    }

    /** Termina la autenticación en curso sin mensaje ni aviso. */
    fun autenticacionInterrumpida() {
        if (_estado.value.autenticando == null) return
        _estado.update { it.copy(autenticando = null) }
        retomarReglaPendiente()
    }

    fun cambiarDemora(ms: Long) {
        // A value outside the selector is saved as 60_000. For example, cambiarDemora(30_000)
        // stores 60_000.
        val nueva = demoraValida(ms)
        almacen.guardarDemora(nueva)
        _estado.update { it.copy(demoraMs = nueva) }
    }

    fun cambiarOcultarContenido(ocultar: Boolean) {
        almacen.guardarOcultarContenido(ocultar)
        _estado.update { it.copy(ocultarContenido = ocultar) }
    }

    /** La persona ya respondió el ofrecimiento, sí o no: no se le pregunta más. */
    fun ofrecimientoRespondido() {
        // Without a session nothing is saved and the state does not change.
        val uid = _estado.value.uid ?: return
        almacen.marcarOfrecido(uid)
        _estado.update { it.copy(ofrecido = true) }
    }

    /**
     * Con la app bloqueada, sin autenticación en curso y el celular sin bloqueo de pantalla,
     * desactiva el desbloqueo con huella y deja entrar. Devuelve si abrió.
     */
    fun entrarSinBloqueoDePantalla(): Boolean {
        val actual = _estado.value
        val uid = actual.uid ?: return false
        // The screen lock is checked at call time, because it may have been set up since the lock
        // started.
        if (!actual.bloqueada || actual.autenticando != null || celularProtegido()) return false
        almacen.guardarActivo(uid, false)
        _estado.update {
            it.copy(
                activo = false,
                bloqueada = false,
                errorDesbloqueo = null,
                aviso = AvisoBloqueo(
                    "Se desactivó el desbloqueo con huella porque el celular no tiene bloqueo de pantalla. Cuando lo configures, podés volver a activarlo.",
                    true,
                ),
            )
        }
        return true
    }

    fun consumirAviso() = _estado.update { it.copy(aviso = null) }
}
