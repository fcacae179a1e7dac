package com.valdaro.xq.ui.main

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Lógica del calendario; su estado vive en [estado].
 * - Los datos se guardan por `curso + mes` y se muestran mientras llega la
 *   nueva consulta.
 * - Al cambiar de curso o mes se cancela la carga vieja, y una respuesta
 *   tardía no pisa los datos nuevos. Si la recarga falla, se conservan los
 *   ya cargados salvo que falte el permiso.
 */
class ControlCalendario(
    private val scope: CoroutineScope,
    internal val servidor: ServidorCalendario,
    private val hoy: () -> String = ::fechaHoyClave,
) {
    internal val _estado = MutableStateFlow(EstadoCalendario(dia = hoy()))
    val estado: StateFlow<EstadoCalendario> = _estado.asStateFlow()

    /** La carga en vuelo: al cambiar de curso o mes se cancela la vieja. */
    private var carga: Job? = null

    /** La cuenta dueña de los datos; al cambiarla todo se descarta. */
    internal var uid: String? = null

    /** Datos ya cargados por `curso + mes`, que se muestran mientras se vuelve a consultar. */
    internal val pedidos = mutableMapOf<Pair<CursoDestinoOption?, String>, DatosCalendario>()

    /** Si la pantalla ya eligió su primer curso: la elección del usuario nunca se pisa. */
    private var cursoElegido = false

    /** Entra con una cuenta: si aún no hay curso elegido toma [porDefecto]; al cambiar de cuenta descarta lo guardado. */
    fun entrar(uid: String, porDefecto: CursoDestinoOption?) {
        // Logging in again with the same account keeps the cache.
        if (this.uid != uid) {
            this.uid = uid
            pedidos.clear()
            _estado.update { it.copy(guardando = false) }
        }
        if (!cursoElegido) {
            // The flag is only set when there is a default, so a later `entrar` can still apply
            // one if this one was `null`.
            cursoElegido = porDefecto != null
            _estado.update { it.copy(curso = porDefecto) }
        }
        cargar()
    }

    /** Fija curso/día sin cargar; `null` el día deja el actual. */
    fun preparar(curso: CursoDestinoOption?, dia: String? = null) {
        cursoElegido = true
        _estado.update { it.copy(curso = curso, dia = dia ?: it.dia) }
    }

    /** Cambia el curso visto y pide su calendario. */
    fun filtrar(curso: CursoDestinoOption?) {
        preparar(curso)
        cargar()
    }

    /** Cambia de día; sólo se vuelve a cargar si cambia el mes. */
    fun elegirDia(dia: String) {
        // The month is compared before the day is updated. `take(7)` of "yyyy-MM-dd" is the
        // "yyyy-MM" prefix.
        val mesCambio = dia.take(7) != _estado.value.mes // "yyyy-MM"
        _estado.update { it.copy(dia = dia) }
        if (mesCambio) cargar()
    }

    /** Salta de mes, aterrizando en hoy o en el primero del mes. */
    fun cambiarMes(cantidad: Int) {
        val mes = sumarMeses(_estado.value.mes, cantidad)
        val hoy = hoy()
        // The view lands on today when today falls in the target month, and on day 01 otherwise.
        elegirDia(if (hoy.startsWith(mes)) hoy else "$mes-01")
    }

    /** Vuelve a hoy. */
    fun irAHoy() = elegirDia(hoy())

    /** Muestra u oculta las clases. */
    fun verClases(ver: Boolean) {
        _estado.update { it.copy(verClases = ver) }
    }

    /** Descarta los datos guardados. */
    fun olvidar() = pedidos.clear()

    /** Pide al servidor el mes del estado para su curso. */
    fun cargar() {
        val uid = this.uid ?: return
        val estado = _estado.value
        val clave = estado.curso to estado.mes
        val semanas = semanasDelMes(estado.mes)
        carga?.cancel()
        // Mientras llega la consulta se muestra lo guardado para esa clave.
        _estado.update { it.copy(datos = pedidos[clave], cargando = true, error = null) }
        // La respuesta sólo vale si la cuenta, el curso y el mes siguen siendo los pedidos.
        val vigente = { e: EstadoCalendario ->
            this.uid == uid && e.curso == estado.curso && e.mes == estado.mes
        }
        carga = scope.launch {
            try {
                val curso = estado.curso
                val filtros = buildMap {
                    // The range runs from the first day of the first week to the last day of the
                    // last week.
                    put("desde", semanas.first().first())
                    put("hasta", semanas.last().last())
                    // A `pizarraId` takes precedence over institution, shift and division. With a
                    // `null` course, only the date range is sent.
                    if (curso?.pizarraId != null) {
                        put("pizarraId", curso.pizarraId)
                    } else if (curso != null) {
                        put("institucion", curso.institucion)
                        put("turno", curso.turno)
                        put("division", curso.division)
                    }
                }
                val datos = parseCalendario(servidor.obtener(filtros))
                // The cache is filled whenever the account is unchanged, even if the user has
                // moved to another course or month. A late answer is kept for later, but it is not
                // shown.
                if (this@ControlCalendario.uid == uid) pedidos[clave] = datos
                // The new data is applied only if `vigente` still holds. Otherwise the state is
                // left as it is.
                _estado.update { if (vigente(it)) it.copy(datos = datos, cargando = false) else it }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val sinPermiso = e is ErrorCalendario && e.sinPermiso
                if (sinPermiso) pedidos.remove(clave)
                _estado.update {
                    if (vigente(it)) it.copy(
                        datos = if (!sinPermiso) it.datos else null,
                        cargando = false,
                        error = when {
                            e is ErrorCalendario -> e.message
                            // Here `it.datos` comes from the cache for this key, set when the load
                            // started.
                            it.datos != null ->
                                "No se pudo actualizar: se muestra lo último que se cargó."
                            else -> "No se pudo cargar el calendario. Revisá tu conexión."
                        },
                    ) else it
                }
            }
        }
    }

    /** Guarda la fecha del formulario si es válido; al terminar se posa en su día. */
    fun guardar(
        formulario: FormularioCalendario,
        onListo: () -> Unit,
        onError: (String) -> Unit,
    ) {
        val error = formulario.error()
        // An invalid form reports its error right away and never reaches the server.
        if (error != null) return onError(error)
        cambiar(
            alternativa = "No se pudo guardar la fecha. Intentá nuevamente.",
            onError = onError,
            accion = { servidor.guardar(formulario.datos()) },
            onListo = {
                _estado.update { it.copy(dia = formulario.fecha) }
                onListo()
            },
        )
    }

    /** Borra una fecha. */
    fun eliminar(
        elemento: ElementoCalendario,
        onListo: () -> Unit,
        onError: (String) -> Unit,
    ) {
        cambiar(
            alternativa = "No se pudo eliminar la fecha. Intentá nuevamente.",
            onError = onError,
            accion = { servidor.eliminar(elemento.id) },
            onListo = onListo,
        )
    }

    /** Acción contra el servidor, una por vez. Al terminar, o ante un
     *  [ErrorCalendario], descarta lo guardado y recarga el mes. */
    private fun cambiar(
        alternativa: String,
        onError: (String) -> Unit,
        accion: suspend () -> Unit,
        onListo: () -> Unit,
    ) {
        val uid = uid ?: return
        // While an action is running, a second call is ignored, and neither of its callbacks is
        // called.
        if (_estado.value.guardando) return
        _estado.update { it.copy(guardando = true) }
        scope.launch {
            try {
                accion()
                // If the account changed while the action was running, the state is left alone and
                // no callback runs.
                if (this@ControlCalendario.uid != uid) return@launch
                _estado.update { it.copy(guardando = false) }
                onListo()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (this@ControlCalendario.uid != uid) return@launch
                _estado.update { it.copy(guardando = false) }
                val mensaje = if (e is ErrorCalendario) {
                    e.message?.takeIf(String::isNotBlank) ?: alternativa
                } else {
                    alternativa
                }
                onError(mensaje)
                // Only an `ErrorCalendario` falls through to clear the cache and reload. Other
                // failures end here.
                if (e !is ErrorCalendario) return@launch
            }
            pedidos.clear()
            cargar()
        }
    }

    /** Sesión cerrada: todo fresco para la próxima cuenta. */
    fun reiniciar() {
        // The in-flight load is cancelled so it can't write into the next session.
        carga?.cancel()
        uid = null
        cursoElegido = false
        pedidos.clear()
        // `verClases` is carried over into the fresh state.
        _estado.update { EstadoCalendario(dia = hoy(), verClases = it.verClases) }
    }
}
