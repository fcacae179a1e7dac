package com.valdaro.xq.ui.main

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.ColumnVisibilityConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// Capturas de sugerencias (hasta 3 por envío).
private const val MAX_CAPTURAS_SUGERENCIA = 3

class MainScreenViewModel(
    private val historyRepository: HistoryRepository,
    private val sugerenciasRepository: SugerenciasRepository
) : ViewModel() {

    private val _dashboardState = MutableStateFlow(XqDashboardState())
    private var capturaSugerenciaJob: Job? = null
    private var revisionBorradorSugerencia: Int = 0

    fun agregarCapturaSugerencia(contexto: Context, uri: Uri) {
        val state = _dashboardState.value
        // Adds are silently ignored while one capture is still preparing, so at most one
        // preparation job runs at a time. They are also ignored once 3 captures exist.
        if (!state.isLoggedIn ||
            state.activeSection != DashboardSection.SUGERENCIAS ||
            state.isSendingSugerencia ||
            state.isPreparingCapturaSugerencia ||
            state.capturasSugerencia.size >= MAX_CAPTURAS_SUGERENCIA
        ) {
            return
        }
        _dashboardState.update { it.copy(isPreparingCapturaSugerencia = true) }
        val aplicacion = contexto.applicationContext
        // The revision is captured before launching. Any change to revisionBorradorSugerencia
        // while the job runs marks its result as stale, so the result is neither added nor
        // reported.
        val revision = revisionBorradorSugerencia
        capturaSugerenciaJob = viewModelScope.launch {
            // Si el borrador cambió mientras se preparaba la captura, el resultado se descarta.
            try {
                val captura = withContext(Dispatchers.IO) {
                    prepararCapturaSugerencia(aplicacion, uri)
                }
                if (revisionBorradorSugerencia == revision) {
                    _dashboardState.update {
                        it.copy(capturasSugerencia = it.capturasSugerencia + listOf(captura))
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine actually stops. Otherwise the generic
                // catch below would swallow it and show an error message.
                throw e
            } catch (e: Exception) {
                if (revisionBorradorSugerencia == revision) {
                    setFeedback(
                        (e as? IllegalArgumentException)?.message
                            ?: "No pudimos preparar la captura. Probá con otra imagen.",
                        true
                    )
                }
            } finally {
                // The preparing flag is only cleared here when the draft revision is unchanged.
                if (revisionBorradorSugerencia == revision) {
                    _dashboardState.update { it.copy(isPreparingCapturaSugerencia = false) }
                }
            }
        }
    }

    fun quitarCapturaSugerencia(indice: Int) {
        _dashboardState.update { state ->
            if (state.isSendingSugerencia ||
                state.isPreparingCapturaSugerencia ||
                indice !in state.capturasSugerencia.indices
            ) {
                state
            } else {
                val capturas = state.capturasSugerencia.toMutableList()
                capturas.removeAt(indice)
                state.copy(capturasSugerencia = capturas)
            }
        }
    }

    fun enviarSugerencia(
        categoria: String,
        descripcion: String,
        aceptaCondiciones: Boolean,
        onEnviada: () -> Unit
    ) {
        val state = _dashboardState.value
        if (!state.isLoggedIn || state.isSendingSugerencia || state.isPreparingCapturaSugerencia) {
            return
        }
        val descripcionLimpia = descripcion.trim()
        // The first failing check wins, so a bad category is reported before a short description.
        // Length is measured after trimming: "   hola   " counts 4 characters and is rejected.
        val error = when {
            CATEGORIAS_SUGERENCIA.none { it.first == categoria } ->
                "Elegí una categoría."
            descripcionLimpia.length < 10 ->
                "Contanos un poco más: la descripción necesita al menos 10 caracteres."
            descripcionLimpia.length > 1000 ->
                "La descripción puede tener hasta 1000 caracteres."
            !aceptaCondiciones ->
                "Para enviar la sugerencia tenés que aceptar las condiciones de cesión de ideas."
            else -> null
        }
        if (error != null) {
            setFeedback(error, true)
            return
        }
        _dashboardState.update { it.copy(isSendingSugerencia = true) }
        val revision = revisionBorradorSugerencia
        viewModelScope.launch {
            try {
                sugerenciasRepository.enviarSugerencia(
                    uid = state.uid,
                    categoria = categoria,
                    descripcion = descripcionLimpia,
                    capturas = state.capturasSugerencia
                )
                if (revisionBorradorSugerencia == revision) {
                    _dashboardState.update { it.copy(capturasSugerencia = emptyList()) }
                    onEnviada()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (revisionBorradorSugerencia == revision) {
                    setFeedback(e.message ?: "No pudimos enviar la sugerencia. Probá de nuevo.", true)
                }
            } finally {
                // Unlike the other branches, the sending flag is cleared whatever the revision.
                _dashboardState.update { it.copy(isSendingSugerencia = false) }
            }
        }
    }

    fun selectCursoAndMateria(curso: String, materia: String) {
        _dashboardState.update {
            withFilteredGroup(
                it.copy(
                    courseId = curso,
                    subjectName = materia,
                    filteredGroup = null
                )
            )
        }
    }

    fun toggleColumn(columnKey: String) {
        _dashboardState.update { state ->
            val config = state.columnConfig
            // Unknown keys leave the config unchanged.
            val nuevaConfig = when (columnKey) {
                "dni" -> config.copy(dni = !config.dni)
                "asistencia" -> config.copy(asistencia = !config.asistencia)
                "definitiva" -> config.copy(definitiva = !config.definitiva)
                else -> config
            }
            state.copy(columnConfig = nuevaConfig)
        }
    }

    fun setColumnPreset(preset: String) {
        _dashboardState.update { state ->
            state.copy(
                columnConfig = when (preset) {
                    "ALL" -> ColumnVisibilityConfig(dni = state.columnConfig.dni)
                    "NO_DNI" -> state.columnConfig.copy(dni = false)
                    else -> state.columnConfig
                }
            )
        }
    }

    fun updateSearchQuery(queryText: String) {
        _dashboardState.update { it.copy(searchQuery = queryText) }
        val uid = _dashboardState.value.uid
        viewModelScope.launch {
            // Every call is saved to history, including an empty query.
            historyRepository.guardarBusqueda(uid, queryText)
        }
    }
}
