package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.ActiveMobileDevice
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.AsignaturaRecord
import com.valdaro.xq.data.SessionRepository
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(
    private val sessionRepository: SessionRepository,
) : ViewModel() {
    private var capturaSugerenciaJob: Job? = null
    private var deviceWaitJob: Job? = null
    private var mobileSessionJob: Job? = null
    private var revisionBorradorSugerencia = 0
    /**
     * Server clock minus local clock, so server time is local time plus this value.
     */
    private var serverOffsetMillis = 0L
    private val _dashboardState = MutableStateFlow(XqDashboardState())
    private var allAsignaturas: List<AsignaturaRecord> = emptyList()
    private var allAlumnos: List<AlumnoRecord> = emptyList()

    // Pila de retroceso entre secciones.
    private val historialSecciones = ArrayDeque<DashboardSection>()

    private fun enterDeviceWait(uid: String, activoDesdeServerMillis: Long, previousName: String? = null, ) {
        // La hora de activación llega en reloj del servidor; se pasa a reloj local.
        val hastaMillisLocal = activoDesdeServerMillis - serverOffsetMillis
        _dashboardState.update { state ->
            state.copy(
                deviceWaitUntilMillis = hastaMillisLocal,
                deviceWaitPreviousName = previousName ?: state.deviceWaitPreviousName,
            )
        }
        // Only one wait timer may be pending, so finishDeviceWait runs once per wait.
        deviceWaitJob?.cancel()
        deviceWaitJob = viewModelScope.launch {
            val restante = hastaMillisLocal - System.currentTimeMillis()
            // If the deadline has already passed, the wait ends right away.
            if (restante > 0) delay(restante)
            finishDeviceWait(uid)
        }
    }

    private fun finishDeviceWait(uid: String, ) {
        _dashboardState.update { state ->
            state.copy(
                feedbackMessage = "Este celular ya est\u00e1 vinculado a tu cuenta y puede acceder a tus recursos.",
                feedbackIsError = false,
                deviceWaitUntilMillis = null,
                deviceWaitPreviousName = null,
            )
        }
        loadSessionData(uid)
    }

    private fun watchActiveDevice(uid: String) {
        mobileSessionJob?.cancel()
        mobileSessionJob = viewModelScope.launch {
            sessionRepository.observeActiveDevice(uid)
                .catch { }
                .collect { device -> onActiveDeviceChanged(device, uid) }
        }
    }

    internal fun onActiveDeviceChanged(device: ActiveMobileDevice?, uid: String = _dashboardState.value.uid) {
        // A null device or a logged-out state leaves everything unchanged.
        if (device == null || !_dashboardState.value.isLoggedIn) return
        if (device.multisesion) {
            if (device.equipos.contains(sessionRepository.deviceId)) {
                // A wait is pending for a device now in the multisession list, so the timer is
                // dropped and the wait ends at once.
                if (_dashboardState.value.deviceWaitUntilMillis != null) {
                    deviceWaitJob?.cancel()
                    finishDeviceWait(uid)
                    return
                }
                loadSessionData(uid)
                return
            }
            // Only a snapshot that did not come from cache can force a sign-out. A cached one is
            // ignored.
            if (!device.desdeCache) {
                forceSignOut("La sesi\u00f3n en este celular se cerr\u00f3 desde otro dispositivo. Volv\u00e9 a iniciar sesi\u00f3n.")
                return
            }
        } else if (device.deviceId != sessionRepository.deviceId) {
            if (!device.desdeCache) {
                forceSignOut(
                    "Tu cuenta se vincul\u00f3 a otro celular (" + device.deviceName +
                        ") y este ya no tiene acceso. Solo un celular puede estar vinculado a la vez."
                )
                return
            }
        } else {
            val ahoraServidor = System.currentTimeMillis() + serverOffsetMillis
            // Margen de un segundo antes de considerar que la activación es futura.
            if (device.activoDesdeMillis > ahoraServidor + 1000L) {
                // While a wait is pending, a later future activation keeps the running timer
                // unchanged.
                if (_dashboardState.value.deviceWaitUntilMillis == null) {
                    enterDeviceWait(uid, device.activoDesdeMillis, null)
                    return
                }
            } else if (_dashboardState.value.deviceWaitUntilMillis == null) {
                loadSessionData(uid)
            }
        }
    }

    private fun forceSignOut(message: String) {
        closeSession(message)
    }

    private fun mostrarSeccion(section: DashboardSection, cursoAviso: CursoDestinoOption? = null) {
        val saliendoDeSugerencias =
            _dashboardState.value.activeSection == DashboardSection.SUGERENCIAS &&
                section != DashboardSection.SUGERENCIAS
        if (saliendoDeSugerencias) {
            // Invalida cualquier captura de sugerencia en curso.
            revisionBorradorSugerencia++
            capturaSugerenciaJob?.cancel()
        }
        _dashboardState.update { state ->
            state.copy(
                activeSection = section,
                canNavigateBack = historialSecciones.isNotEmpty(),
                feedbackMessage = null,
                pizarraCursoAviso = cursoAviso,
                dialogoActivo = null,
                isPreparingCapturaSugerencia = !saliendoDeSugerencias && state.isPreparingCapturaSugerencia,
                capturasSugerencia = if (saliendoDeSugerencias) emptyList() else state.capturasSugerencia,
            )
        }
        if (section == DashboardSection.MI_CUENTA || section == DashboardSection.MAS) {
            cargarFotoPerfil(_dashboardState.value.uid)
        }
    }

    private fun apilar(section: DashboardSection) {
        historialSecciones.addLast(section)
        // La pila guarda como mucho 30 secciones; se descartan las más viejas.
        while (historialSecciones.size > 30) {
            historialSecciones.removeFirst()
        }
    }

    private fun quitarPantallasDePestanasSecundarias() {
        // Trims only from the top and stops at the first entry belonging to the home tab.
        while (historialSecciones.isNotEmpty() && historialSecciones.last().pestana != PestanaPrincipal.INICIO) {
            historialSecciones.removeLast()
        }
    }

    fun selectSection(section: DashboardSection) = abrirSeccion(section)

    private fun abrirSeccion(section: DashboardSection, cursoAviso: CursoDestinoOption? = null) {
        val activeSection = _dashboardState.value.activeSection
        // Reselecting the current section does not push a duplicate entry.
        if (section != activeSection) {
            apilar(activeSection)
        }
        mostrarSeccion(section, cursoAviso)
    }

    fun navigateBack(): Boolean {
        // Returns false on an empty stack so the caller can handle back itself.
        val section = historialSecciones.removeLastOrNull() ?: return false
        mostrarSeccion(section)
        return true
    }

    fun irAPestana(pestana: PestanaPrincipal) {
        val state = _dashboardState.value
        val activeSection = state.activeSection
        if (activeSection.pestana == pestana) {
            if (activeSection == pestana.seccion) {
                // Ya en la raíz de la pestaña: solo se refresca si hay un aviso de curso pendiente.
                if (state.pizarraCursoAviso != null) {
                    mostrarSeccion(activeSection)
                }
                return
            }
            // Inside a secondary tab, that tab's entries are dropped so back leaves the tab. On
            // home, the whole stack is cleared.
            if (pestana != PestanaPrincipal.INICIO) {
                while (historialSecciones.lastOrNull()?.pestana == pestana) {
                    historialSecciones.removeLast()
                }
            } else {
                historialSecciones.clear()
            }
            mostrarSeccion(pestana.seccion)
            return
        }
        // Returning home drops secondary-tab screens and resumes the last home screen, or INICIO
        // if none remains.
        if (pestana == PestanaPrincipal.INICIO) {
            quitarPantallasDePestanasSecundarias()
            mostrarSeccion(historialSecciones.removeLastOrNull() ?: DashboardSection.INICIO)
            return
        }
        // Leaving home saves the current screen. Moving between secondary tabs discards the
        // previous tab's screens, so tabs never stack on each other.
        if (activeSection.pestana == PestanaPrincipal.INICIO) {
            apilar(activeSection)
        } else {
            quitarPantallasDePestanasSecundarias()
        }
        mostrarSeccion(pestana.seccion)
    }

    fun setDocumentosTab(tab: Int) {
        _dashboardState.update { it.copy(documentosTab = tab) }
    }

    fun consumirFeedback() {
        _dashboardState.update { it.copy(feedbackMessage = null) }
    }

    private fun cursosDeMaterias(
        state: XqDashboardState,
        institucion: String = state.activeInstitucion,
    ): List<CursoDeMateria> {
        val desdeAsignaturas = allAsignaturas
            .filter {
                it.nombre.isNotBlank() &&
                    it.division.isNotBlank() &&
                    belongsToInstitution(it.institucion, institucion, state.instituciones)
            }
            .map {
                CursoDeMateria(
                    it.nombre.trim().uppercase(Locale.ROOT),
                    inferTurno(it.turno.trim(), ""),
                    it.division.trim(),
                )
            }
        val desdeAlumnos = allAlumnos
            .filter {
                it.materia.isNotBlank() &&
                    belongsToInstitution(it.institucion, institucion, state.instituciones)
            }
            .map {
                CursoDeMateria(
                    it.materia.trim().uppercase(Locale.ROOT),
                    inferTurno(it.turno.trim(), it.curso),
                    inferDivision(it.division.trim(), it.curso),
                )
            }
            .filter { it.division.isNotBlank() }
        // Una entrada por materia, turno y división, sin distinguir mayúsculas.
        return (desdeAsignaturas + desdeAlumnos).distinctBy {
            // The materia is already uppercased, so only turno and division are uppercased here.
            // The first entry wins, and asignaturas come before alumnos.
            it.materia + "|" + it.turno.uppercase(Locale.ROOT) + "|" + it.division.uppercase(Locale.ROOT)
        }
    }

    fun materiasDeInstitucion(): List<MateriaResumen> {
        val state = _dashboardState.value
        val collator = Collator.getInstance(Locale.forLanguageTag("es-AR"))
        // At primary strength, case and accents are ignored, so "ÁLGEBRA" sorts next to "ALGEBRA".
        collator.strength = Collator.PRIMARY
        return cursosDeMaterias(state)
            .groupBy { it.materia }
            .map { (nombre, cursos) ->
                val turnos = cursos.map { it.turno }.distinctBy { it.uppercase(Locale.ROOT) }
                // The count is the number of distinct turno and division courses for this materia.
                MateriaResumen(nombre, ordenarTurnos(turnos), cursos.size)
            }
            .sortedWith { a, b -> collator.compare(a.nombre, b.nombre) }
    }
}
