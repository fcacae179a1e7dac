package com.valdaro.xq.ui.main

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.AsignaturaRecord
import com.valdaro.xq.data.DataRepository
import com.valdaro.xq.data.DefaultDataRepository
import com.valdaro.xq.data.DefaultSharingRepository
import com.valdaro.xq.data.DivisionRecord
import com.valdaro.xq.data.InstitucionRecord
import com.valdaro.xq.data.NoopSessionRepository
import com.valdaro.xq.data.ServidorIngresoHuella
import com.valdaro.xq.data.SessionRepository
import com.valdaro.xq.data.SharingRepository
import com.valdaro.xq.data.TurnoRecord
import com.valdaro.xq.seguridad.ControlBloqueo
import com.valdaro.xq.seguridad.IngresoConHuella
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainScreenViewModel(
    private val dataRepository: DataRepository = DefaultDataRepository(),
    private val sharingRepository: SharingRepository = DefaultSharingRepository(),
    private val sessionRepository: SessionRepository = NoopSessionRepository(),
    private val appContext: Context? = null,
    private val bloqueo: ControlBloqueo? = null,
    private val ingresoHuella: IngresoConHuella? = null,
    private val servidorHuella: ServidorIngresoHuella? = null,
    servidorCalendario: ServidorCalendario = ServidorCalendarioFirebase,
    servidorInformacion: ServidorInformacion = ServidorInformacionFirebase
) : ViewModel() {
    /**
     * Repository rows become Success, and any upstream failure becomes one Error state.
     * WhileSubscribed(5_000) keeps the upstream running for 5 seconds after the last collector
     * leaves, so a collector that returns within that time does not restart the load. Until the
     * first value arrives, the state is Loading.
     */
    val uiState: StateFlow<MainScreenUiState> = dataRepository.getData()
        .map<List<String>, MainScreenUiState> { data ->
            MainScreenUiState.Success(data)
        }
        .catch<MainScreenUiState> {
            emit(
                value = MainScreenUiState.Error(
                    message = "No pude abrir los datos locales de mis asignaturas."
                )
            )
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = MainScreenUiState.Loading
        )
    private val _dashboardState = MutableStateFlow(XqDashboardState())
    val dashboardState: StateFlow<XqDashboardState> = _dashboardState.asStateFlow()
    private var profileJob: Job? = null
    private var profilePhotoJob: Job? = null
    private var ownSubmissionsJob: Job? = null
    private var espaciosJob: Job? = null
    private var recursosColegasJob: Job? = null
    private var firmaEspaciosColegas: String? = null
    private var deviceWaitJob: Job? = null
    private var sincronizacionHuella: Job? = null
    private var sessionDataLoaded = false
    private var allTurnos: List<TurnoRecord> = mutableListOf()
    private var allDivisiones: List<DivisionRecord> = mutableListOf()
    private var allAsignaturas: List<AsignaturaRecord> = mutableListOf()
    private var allAlumnos: List<AlumnoRecord> = emptyList()
    private var allInstituciones: List<InstitucionRecord> = emptyList()
    private var documentosPropios: List<DocumentoAsignaturaRecord> = emptyList()
    private var trabajosPropios: List<TrabajoPracticoRecord> = emptyList()
    private val closingEspacioIds = mutableSetOf<String>()
    private val espacioJobs = mutableMapOf<String, Job>()
    private var trabajosPracticosListener: ListenerRegistration? = null
    private var documentosListener: ListenerRegistration? = null
    private var notificacionesJob: Job? = null
    private var pizarraJob: Job? = null
    private var programadosJob: Job? = null
    private var mobileSessionJob: Job? = null
    private var avisosAlumnoJob: Job? = null
    private var directMessageJob: Job? = null
    private var directMessageRequestId: String? = null
    private var directMessageDraft: List<String>? = null
    private var mensajesDirectosListener: ListenerRegistration? = null
    private var vinculosPlanillaJob: Job? = null
    private var pizarrasAlumnoListener: ListenerRegistration? = null
    /**
     * If FirebaseAuth.getInstance() throws, auth is null instead of failing construction. Each
     * caller must handle null: email sign-in falls back to a demo session, some actions show an
     * error, and password reset returns silently.
     */
    private val auth: FirebaseAuth? by lazy {
        runCatching {
            FirebaseAuth.getInstance()
        }.getOrNull()
    }

    val calendario = ControlCalendario(
        scope = viewModelScope,
        servidor = servidorCalendario
    )
    private val historialSecciones = ArrayDeque<DashboardSection>()

    /**
     * Whenever the information data changes, the calendar is reset. The calendar is declared
     * above, so it already exists when this callback runs.
     */
    val informacion = ControlInformacion(
        scope = viewModelScope,
        servidor = servidorInformacion,
        alCambiarDatos = {
            calendario.olvidar()
        }
    )

    private var revisionBorradorSugerencia = 0

    private var capturaSugerenciaJob: Job? = null

    private var recursosColegas =
        emptyList<DocumentoAsignaturaRecord>() to emptyList<TrabajoPracticoRecord>()

    /**
     * Lazy, so the bound references to informacion and recargar are only built on first use, after
     * construction has finished.
     */
    internal val accionesInformacion by lazy {
        AccionesInformacion(
            volver = informacion::volver,
            abrirDocente = informacion::abrirDocente,
            conInformacion = informacion::conInformacion,
            conManual = informacion::conManual,
            cambiar = informacion::cambiar,
            recargar = ::recargar,
            abrirManual = informacion::abrirManual,
            abrirEnlace = { opcion, alTenerlo -> informacion.pedirEnlace(opcion) { alTenerlo() } },
            cerrarManual = informacion::cerrarManual
        )
    }

    private var serverOffsetMillis: Long = 0L

    /**
     * Property initializers and init blocks run in textual order, so _misPagos, declared below, is
     * still null while this block runs. Nothing reached from here may read it.
     */
    init {
        // Si Firebase ya tiene una sesión abierta, se retoma con los datos de ese usuario.
        val currentUser = auth?.currentUser
        if (currentUser != null) {
            val nombre = currentUser.displayName
                ?: currentUser.email?.substringBefore("@")
                ?: "Docente"
            bloqueo?.sesionRestaurada(currentUser.uid)
            _dashboardState.update {
                // These positional arguments depend on the order of the first four
                // XqDashboardState constructor parameters. Reordering those parameters would
                // assign the values to the wrong fields without any compile error.
                it.copy(true, currentUser.uid, nombre, currentUser.email ?: "")
            }
            // freshLogin is false because this resumes an existing Firebase session rather than a
            // new sign-in.
            startMobileSession(currentUser.uid, freshLogin = false)
        }
    }

    private val _misPagos = MutableStateFlow(MisPagosEstado())
    val misPagos: StateFlow<MisPagosEstado> = _misPagos.asStateFlow()

    fun crearCuenta(email: String, password: String) {
        // Ignores a second submit while a request is in flight.
        if (_dashboardState.value.isAuthenticating) return
        val sanitized = email.trim()
        if (!correoValido(sanitized)) {
            setFeedback("Escribí un correo válido.", isError = true)
            return
        }
        if (password.length < 8) {
            setFeedback("La contraseña necesita al menos 8 caracteres.", isError = true)
            return
        }
        val firebaseAuth = auth ?: run {
            setFeedback("No se pudo iniciar el servicio de cuentas.", isError = true)
            return
        }
        // Turning the wait on also clears the previous message. Feedback must therefore be set
        // after this call, never before it.
        marcarAutenticando(true)
        viewModelScope.launch {
            runCatching {
                firebaseAuth.createUserWithEmailAndPassword(sanitized, password).await()
            }.onSuccess { result ->
                _dashboardState.update { it.copy(isAuthenticating = false) }
                result.user?.let { user ->
                    pedirCorreoVerificacion(user, completarNombre = true)
                }
                setFeedback("Cuenta creada. Te mandamos un correo: abrilo y confirmá tu dirección.")
            }.onFailure { error ->
                marcarAutenticando(false)
                setFeedback(FirebaseTextMapper.fromException(error), isError = true)
            }
        }
    }

    fun signInWithEmail(email: String, password: String, isRegister: Boolean) {
        val sanitized = email.trim()
        if (!correoValido(sanitized) || password.isEmpty()) {
            setFeedback("Escribí tu correo y tu contraseña.", isError = true)
            return
        }
        if (_dashboardState.value.isAuthenticating) return
        val firebaseAuth = auth
        if (firebaseAuth == null) {
            // Without Firebase, the user enters a demo session under the trimmed email, and the
            // password is never checked.
            enterDemoSession(email = sanitized)
            return
        }
        marcarAutenticando(true)
        viewModelScope.launch {
            runCatching {
                if (isRegister) {
                    firebaseAuth.createUserWithEmailAndPassword(sanitized, password).await()
                } else {
                    firebaseAuth.signInWithEmailAndPassword(sanitized, password).await()
                }
            }.onSuccess { result ->
                _dashboardState.update { it.copy(isAuthenticating = false) }
                // A verification mail is requested only for accounts whose address is still
                // unverified.
                result.user?.let { user ->
                    if (!user.isEmailVerified) {
                        pedirCorreoVerificacion(user, completarNombre = false)
                    }
                }
            }.onFailure { error ->
                marcarAutenticando(false)
                setFeedback(FirebaseTextMapper.fromException(error), isError = true)
            }
        }
    }

    fun signInWithGoogleIdToken(idToken: String) {
        val firebaseAuth = auth ?: run {
            // Clears any waiting flag that is already on before showing the error. Turning the
            // wait off keeps the message that follows.
            marcarAutenticando(enCurso = false)
            setFeedback("No se pudo iniciar el servicio de cuentas.", isError = true)
            return
        }
        marcarAutenticando(enCurso = true)
        viewModelScope.launch {
            runCatching {
                // The second argument is the Google access token. Only the ID token is passed.
                val credential = GoogleAuthProvider.getCredential(idToken, null)
                firebaseAuth.signInWithCredential(credential).await()
            }.onSuccess {
                _dashboardState.update {
                    it.copy(isAuthenticating = false)
                }
            }.onFailure { error ->
                marcarAutenticando(false)
                setFeedback(FirebaseTextMapper.fromException(error), isError = true)
            }
        }
    }

    /** Prende o apaga la espera del botón; al prenderla borra el aviso anterior del formulario. */
    fun marcarAutenticando(enCurso: Boolean) {
        _dashboardState.update {
            it.copy(
                isAuthenticating = enCurso,
                feedbackMessage = if (enCurso) null else it.feedbackMessage
            )
        }
    }

    fun enviarRecuperacionContrasena(email: String) {
        val sanitized = email.trim()
        if (!correoValido(sanitized)) {
            setFeedback(
                "Escribí arriba tu correo y tocá de nuevo «¿Olvidaste tu contraseña?».",
                isError = true
            )
            return
        }
        // Without Firebase this returns with no feedback, and the waiting flag is left untouched.
        val firebaseAuth = auth ?: return
        marcarAutenticando(enCurso = true)
        viewModelScope.launch {
            runCatching {
                firebaseAuth.sendPasswordResetEmail(sanitized).await()
            }.onSuccess {
                // The wait is turned off before the message is set. Turning it off keeps the
                // current message, so the success text remains visible.
                marcarAutenticando(false)
                setFeedback(
                    "Te enviamos un correo para cambiar tu contraseña. Abrilo, elegí una nueva " +
                        "y volvé a entrar con esa clave."
                )
            }.onFailure { error ->
                marcarAutenticando(false)
                setFeedback(FirebaseTextMapper.fromException(error), isError = true)
            }
        }
    }

    fun enviarCorreoVerificacion() {
        // Does nothing when no user is signed in.
        val user = auth?.currentUser ?: return
        pedirCorreoVerificacion(user, completarNombre = true)
    }
}
