package com.valdaro.xq.ui.main

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Firebase
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.Timestamp
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.functions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.valdaro.xq.data.AcceptOutcome
import com.valdaro.xq.data.ActiveMobileDevice
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.AsignaturaRecord
import com.valdaro.xq.data.ColumnVisibilityConfig
import com.valdaro.xq.data.ConfiguracionNotas
import com.valdaro.xq.data.CourseStats
import com.valdaro.xq.data.DataRepository
import com.valdaro.xq.data.DefaultDataRepository
import com.valdaro.xq.data.DefaultSharingRepository
import com.valdaro.xq.data.DivisionRecord
import com.valdaro.xq.data.EspacioInfo
import com.valdaro.xq.data.EvaluacionNota
import com.valdaro.xq.data.InstitucionRecord
import com.valdaro.xq.data.LimiteSesionesException
import com.valdaro.xq.data.MobileSessionResult
import com.valdaro.xq.data.NoopSessionRepository
import com.valdaro.xq.data.NotificacionRecord
import com.valdaro.xq.data.ServidorIngresoHuella
import com.valdaro.xq.data.SesionesAbiertas
import com.valdaro.xq.data.SessionRepository
import com.valdaro.xq.data.ShareBundle
import com.valdaro.xq.data.ShareMode
import com.valdaro.xq.data.ShareUser
import com.valdaro.xq.data.SharingRepository
import com.valdaro.xq.data.TurnoRecord
import com.valdaro.xq.data.parseIsoMillis
import com.valdaro.xq.data.rechazoIngresoHuella
import com.valdaro.xq.fcm.FcmCourseManager
import com.valdaro.xq.seguridad.ControlBloqueo
import com.valdaro.xq.seguridad.ErrorHuella
import com.valdaro.xq.seguridad.IngresoConHuella
import com.valdaro.xq.seguridad.ResultadoFirma
import com.valdaro.xq.seguridad.mensajeErrorIngresoHuella
import com.valdaro.xq.seguridad.mensajeIngresoHuella
import java.io.ByteArrayOutputStream
import java.text.Collator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.comparisons.compareBy
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

// Margen mínimo para que una publicación programada cuente como futura.
private const val PUBLICAR_EN_TOLERANCIA_MS = 60_000L

/**
 * Every collaborator has a default, so the class can be built with no arguments; a null
 * appContext, bloqueo, ingresoHuella or servidorHuella turns off the features that need it, and
 * the methods that depend on them return early without a message.
 */
class MainScreenViewModel(
    internal val dataRepository: DataRepository = DefaultDataRepository(),
    private val sharingRepository: SharingRepository = DefaultSharingRepository(),
    private val sessionRepository: SessionRepository = NoopSessionRepository(),
    private val appContext: Context? = null,
    internal val bloqueo: ControlBloqueo? = null,
    private val ingresoHuella: IngresoConHuella? = null,
    private val servidorHuella: ServidorIngresoHuella? = null,
    servidorCalendario: ServidorCalendario = ServidorCalendarioFirebase,
    servidorInformacion: ServidorInformacion = ServidorInformacionFirebase,
    private val historyRepository: HistoryRepository = HistoryRepository()
) : ViewModel() {
    /**
     * Wraps the repository's list of subject names as Success; subscribers see Loading until the
     * first emission, and WhileSubscribed(5_000) keeps the upstream alive five seconds after the
     * last collector leaves, so a quick screen rotation does not restart the read.
     */
    val uiState: StateFlow<MainScreenUiState> = dataRepository.getData()
        .map<List<String>, MainScreenUiState> { data ->
            MainScreenUiState.Success(data)
        }
        .catch<MainScreenUiState> {
            // catch only sees upstream failures; it emits a single Error whose cause is the
            // original exception, and the flow then completes, so no later data reaches uiState
            // after a failure.
            emit(
                value = MainScreenUiState.Error(
                    IllegalStateException("No pude abrir los datos locales de mis asignaturas.", it)
                )
            )
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = MainScreenUiState.Loading
        )
    /**
     * The only writable copy of the dashboard state; internal so helper functions that receive
     * this view model can update it too. Every change goes through update with copy, except the
     * full reset at the end of endSession.
     */
    internal val _dashboardState = MutableStateFlow(XqDashboardState())
    /**
     * Read-only view for the UI; collectors always get the latest value and never a partial copy.
     */
    val dashboardState: StateFlow<XqDashboardState> = _dashboardState.asStateFlow()
    /**
     * Holds either the profile load started by loadSessionData or the save started by
     * completarBienvenida or guardarDatosPerfil; completarBienvenida refuses to start while it is
     * active, and endSession cancels it.
     */
    private var profileJob: Job? = null
    /**
     * cargarFotoPerfil returns while this job is active, so a download never overlaps a running
     * upload from guardarFotoPerfil; endSession cancels it and sets it to null.
     */
    private var profilePhotoJob: Job? = null
    /**
     * Reads the signed-in student's own submissions for the open board; loadPizarra cancels it
     * when the course changes and volverAMisPizarras when the board closes.
     */
    private var ownSubmissionsJob: Job? = null
    /**
     * Collects the stream of shared spaces started in startSharedSync and forwards every list to
     * onEspaciosChanged; stopSharedSync cancels it.
     */
    private var espaciosJob: Job? = null
    /**
     * Runs the colleagues' resources callable; cargarRecursosColegas cancels the previous run
     * before starting a new one, so only the latest answer is applied.
     */
    private var recursosColegasJob: Job? = null
    /**
     * Last signature of space ids and members seen by onEspaciosChanged; colleagues' resources are
     * fetched again only when it changes, and stopSharedSync resets it to null so the next sync
     * fetches once.
     */
    private var firmaEspaciosColegas: String? = null
    /**
     * Timer that ends the device wait at the activation time; enterDeviceWait replaces it,
     * onActiveDeviceChanged cancels it when the server confirms the phone earlier, and endSession
     * cancels and clears it.
     */
    private var deviceWaitJob: Job? = null
    /**
     * The coroutine that enrolls a fingerprint key and links it on the server;
     * sincronizarIngresoConHuella checks isActive to avoid starting a second one and cancels it
     * when the fingerprint is switched off.
     */
    private var sincronizacionHuella: Job? = null
    /**
     * Guard of loadSessionData: set before the profile load so repeated device events load only
     * once; reset on a failed load, in endSession, on every startMobileSession and when a
     * student's activation ends up in a wait.
     */
    private var sessionDataLoaded = false
    /** Turnos guardados por el profesor (cache para navegación entre materias). */
    private var allTurnos:       MutableList<TurnoRecord>       = mutableListOf()
    /** Cache de divisiones. */
    private var allDivisiones:   MutableList<DivisionRecord>    = mutableListOf()
    /** Cache de asignaturas. */
    private var allAsignaturas:  MutableList<AsignaturaRecord>  = mutableListOf()
    /** Cache de alumnos. */
    internal var allAlumnos: List<AlumnoRecord> = emptyList()
    /** Cache de instituciones. */
    private var allInstituciones: List<InstitucionRecord> = emptyList()
    /**
     * Documents owned by the user, rebuilt from the Firestore listener in startDocumentosListener
     * and merged with colleagues' documents by publicarRecursosDocente; emptied by stopSharedSync.
     */
    private var documentosPropios: List<DocumentoAsignaturaRecord> = emptyList()
    /**
     * Practical works owned by the user, with the same source, merge and reset as
     * documentosPropios.
     */
    private var trabajosPropios: List<TrabajoPracticoRecord> = emptyList()
    /**
     * Space ids whose stop-sharing call is still running; while any is present, onEspaciosChanged
     * skips reloadPersonalData, because confirmStopSharing merges the returned bundle itself once
     * the call ends.
     */
    private val closingEspacioIds = mutableSetOf<String>()
    /**
     * One collector job per subscribed space id; the key's presence is what makes subscribeEspacio
     * idempotent, and removing a key lets a later subscription start again for that space.
     */
    private val espacioJobs = mutableMapOf<String, Job>()
    /**
     * Registration of the listener on the user's practical works; removed before a new one is
     * attached and in stopSharedSync.
     */
    private var trabajosPracticosListener: ListenerRegistration? = null
    /**
     * Registration of the listener on the user's documents, handled exactly like
     * trabajosPracticosListener.
     */
    private var documentosListener: ListenerRegistration? = null
    /**
     * Collector of the user's notifications; startNotificaciones cancels it before starting
     * another, so at most one runs at a time.
     */
    private var notificacionesJob: Job? = null
    /**
     * The board load started by loadPizarra; every new load and volverAMisPizarras cancel it, so
     * posts from an earlier request cannot overwrite the newer ones.
     */
    private var pizarraJob: Job? = null
    /**
     * Loader of the scheduled messages of the open course; cargarProgramados cancels the previous
     * one before starting another.
     */
    private var programadosJob: Job? = null
    /**
     * Collector of the active-device record started by watchActiveDevice; endSession cancels it so
     * no forced sign-out can fire after the session has closed.
     */
    private var mobileSessionJob: Job? = null
    /**
     * FCM board subscription sync for a student; a new sync cancels the old one, and
     * refrescarAvisosAlumno does nothing while one is active.
     */
    private var avisosAlumnoJob: Job? = null
    /**
     * The coroutine sending a direct message; endSession cancels it together with the draft and
     * request id.
     */
    private var directMessageJob: Job? = null
    /**
     * Request id sent with a direct message; kept while the same draft is retried and replaced as
     * soon as recipient, subject or body change, so the server can tell retries from new messages.
     */
    internal var directMessageRequestId: String? = null
    /**
     * Last draft sent as a list of recipient, subject and body; compared with the new draft to
     * decide whether directMessageRequestId is reused.
     */
    internal var directMessageDraft: List<String>? = null
    /**
     * Listener of the user's direct messages, attached by startDirectMessagesListener and removed
     * by stopSharedSync.
     */
    private var mensajesDirectosListener: ListenerRegistration? = null
    // Job del listener de vínculos pendientes (planillas).
    private var vinculosPlanillaJob: Job? = null
    /**
     * Listener of the student's boards subcollection; observePizarrasAlumno removes the old one
     * before attaching a new one, and stopSharedSync removes it on sign-out.
     */
    private var pizarrasAlumnoListener: ListenerRegistration? = null
    /**
     * Built on first use; runCatching turns a failing FirebaseAuth.getInstance() into null, after
     * which email sign-in falls back to a demo session and the other sign-in paths show a service
     * error.
     */
    private val auth: FirebaseAuth? by lazy {
        runCatching {
            FirebaseAuth.getInstance()
        }.getOrNull()
    }

    /** El servicio de cuentas, o null si no se pudo iniciar. */
    internal fun getAuth(): FirebaseAuth? = auth

    /**
     * The calendar controller runs in viewModelScope, so its work ends with the view model;
     * endSession calls reiniciar on it so the next account starts empty.
     */
    val calendario = ControlCalendario(
        scope = viewModelScope,
        servidor = servidorCalendario
    )
    // Pila de retroceso entre secciones.
    private val historialSecciones = ArrayDeque<DashboardSection>()

    /**
     * When the course information changes its class schedules, the calendar's loaded data is
     * dropped through olvidar, so the next view reloads it with the new schedule.
     */
    val informacion = ControlInformacion(
        scope = viewModelScope,
        servidor = servidorInformacion,
        alCambiarHorarios = {
            calendario.olvidar()
        }
    )

    /**
     * Draft revision of the suggestion form: asynchronous capture and send work captures it when
     * starting and applies its result only if it is unchanged; leaving the section and endSession
     * increment it.
     */
    internal var revisionBorradorSugerencia = 0

    /**
     * The last capture preparation; cancelled together with each revision bump, so an abandoned
     * capture stops reading the image.
     */
    private var capturaSugerenciaJob: Job? = null

    /**
     * Colleagues' documents (first) and practical works (second) from the obtenerRecursosColegas
     * callable; stopSharedSync resets both lists to empty.
     */
    private var recursosColegas =
        emptyList<DocumentoAsignaturaRecord>() to emptyList<TrabajoPracticoRecord>()

    /**
     * Lazy, so the bound references to informacion and subirDocumentoInformacion are only built on
     * first use, after construction has finished.
     */
    internal val accionesInformacion by lazy {
        // Most actions wrap informacion in a small class; the document upload wraps this view
        // model because it goes through subirDocumentoInformacion, and the link request adapts its
        // two-argument callback into the controller's call.
        AccionesInformacion(
            onActualizar = AccionesInformacionCargar(informacion),
            onGuardarTexto = AccionesInformacionGuardarTexto(informacion),
            onGuardarHorario = AccionesInformacionGuardarHorario(informacion),
            onEliminarHorario = AccionesInformacionEliminarHorario(informacion),
            onGuardarRecordatorio = AccionesInformacionGuardarRecordatorio(informacion),
            onSubirDocumento = AccionesInformacionSubirDocumento(this),
            onEliminarDocumento = AccionesInformacionEliminarDocumento(informacion),
            onPedirEnlace = { opcion, alTenerlo -> informacion.pedirEnlace(opcion) { alTenerlo() } },
            onCerrarEnlace = AccionesInformacionCerrarEnlace(informacion)
        )
    }

    /**
     * Offset that, added to local time, gives server time; set from every device activation result
     * and read by enterDeviceWait, onActiveDeviceChanged and horaServidor. With local time
     * 1,000,000 and offset 500, server time is taken as 1,000,500.
     */
    private var serverOffsetMillis: Long = 0L

    /**
     * Payment list state kept apart from the dashboard state; endSession replaces it with a fresh
     * MisPagosEstado so the next account never sees the old payments.
     */
    private val _misPagos = MutableStateFlow(MisPagosEstado())
    /**
     * Read-only view of the payment list for the UI.
     */
    val misPagos: StateFlow<MisPagosEstado> = _misPagos.asStateFlow()

    /**
     * Property initializers and init blocks run in textual order, so _misPagos is declared above:
     * a session start that fails at once ends the session, and that resets _misPagos.
     */
    init {
        // Si Firebase ya tiene una sesión abierta, se retoma con los datos de ese usuario.
        val currentUser = auth?.currentUser
        // A Firebase user left signed in restores the session: the shown name falls back from the
        // display name to the part of the email before "@", then to "Docente".
        if (currentUser != null) {
            val nombre = currentUser.displayName
                ?: currentUser.email?.substringBefore("@")
                ?: "Docente"
            // The inactivity lock learns of the restored session before the state says the user is
            // logged in.
            bloqueo?.sesionRestaurada(currentUser.uid)
            // copy is called with positional arguments, which fill the first four properties of
            // XqDashboardState in declaration order; reordering those properties would change what
            // this line sets.
            _dashboardState.update {
                it.copy(true, currentUser.uid, nombre, currentUser.email ?: "")
            }
            // freshLogin = false lets startMobileSession skip activation when the token already
            // names this phone; data then loads when the active-device observer confirms the
            // phone.
            startMobileSession(currentUser.uid, freshLogin = false)
        }
    }

    /**
     * Input is checked in a fixed order: busy flag, trimmed email through correoValido, password
     * length and auth service; only then does the spinner start and crearCuentaLambda run.
     */
    fun crearCuenta(email: String, password: String) {
        // A second tap while an attempt runs is ignored without a message.
        if (_dashboardState.value.isAuthenticating) return
        val sanitized = email.trim()
        if (!correoValido(sanitized)) {
            setFeedback("Escribí un correo válido.", isError = true)
            return
        }
        // Eight characters is also the minimum that the weak-password text of
        // mensajeErrorAutenticacion asks for.
        if (password.length < 8) {
            setFeedback("La contraseña necesita al menos 8 caracteres.", isError = true)
            return
        }
        // Unlike signInWithEmail, creating an account never falls back to a demo session when the
        // auth service is missing.
        val firebaseAuth = auth ?: run {
            setFeedback("No se pudo iniciar el servicio de cuentas.", isError = true)
            return
        }
        // The busy flag is raised before the coroutine starts, so a second call already returns at
        // the first guard.
        marcarAutenticando(true)
        viewModelScope.launch {
            crearCuentaLambda(firebaseAuth, sanitized, password)
        }
    }

    /**
     * Validation runs before the busy guard, so empty fields are reported even while an earlier
     * attempt is running; without an auth service the email opens a local demo session instead of
     * a real sign-in.
     */
    fun signInWithEmail(email: String, password: String, isRegister: Boolean) {
        val sanitized = email.trim()
        if (!correoValido(sanitized) || password.isEmpty()) {
            setFeedback("Escribí tu correo y tu contraseña.", isError = true)
            return
        }
        if (_dashboardState.value.isAuthenticating) return
        val firebaseAuth = auth
        if (firebaseAuth == null) {
            // The trimmed email becomes the demo account's address and, through enterDemoSession,
            // the source of its display name.
            enterDemoSession(email = sanitized)
            return
        }
        marcarAutenticando(true)
        viewModelScope.launch {
            signInWithEmailCoroutine(isRegister, firebaseAuth, sanitized, password)
        }
    }

    /**
     * There is no busy guard here; the spinner is switched on for the Google flow, and switched
     * off again before the message when the auth service is missing.
     */
    fun signInWithGoogleIdToken(idToken: String) {
        val firebaseAuth = auth ?: run {
            marcarAutenticando(enCurso = false)
            setFeedback("No se pudo iniciar el servicio de cuentas.", isError = true)
            return
        }
        marcarAutenticando(enCurso = true)
        viewModelScope.launch {
            signInWithGoogleIdTokenCoroutine(idToken, firebaseAuth)
        }
    }

    /** Prende o apaga la espera del botón; al prenderla borra el aviso anterior del formulario. */
    fun marcarAutenticando(enCurso: Boolean) {
        // Because switching the wait off keeps the message, callers may report an error before or
        // after clearing it; switching it on wipes the message, so a new message must come after
        // that call.
        _dashboardState.update {
            it.copy(
                isAuthenticating = enCurso,
                feedbackMessage = if (enCurso) null else it.feedbackMessage
            )
        }
    }

    /**
     * A reset email is sent only for a valid address; without an auth service the call ends
     * silently, after the address check.
     */
    fun enviarRecuperacionContrasena(email: String) {
        val sanitized = email.trim()
        if (!correoValido(sanitized)) {
            setFeedback(
                "Escribí arriba tu correo y tocá de nuevo «¿Olvidaste tu contraseña?».",
                isError = true
            )
            return
        }
        val firebaseAuth = auth ?: return
        marcarAutenticando(enCurso = true)
        viewModelScope.launch {
            // The spinner is cleared in both branches before the message is set, so the final
            // message stays on screen.
            runCatching {
                firebaseAuth.sendPasswordResetEmail(sanitized).await()
            }.onSuccess {
                marcarAutenticando(false)
                setFeedback(
                    "Te enviamos un correo para cambiar tu contraseña. Abrilo, elegí una nueva " +
                        "y volvé a entrar con esa clave."
                )
            }.onFailure { error ->
                marcarAutenticando(false)
                // The Firebase error becomes a code through codigoErrorAuth and Spanish text
                // through mensajeErrorAutenticacion, with the default sign-in wording for unknown
                // codes.
                setFeedback(mensajeErrorAutenticacion(codigoErrorAuth(error)), isError = true)
            }
        }
    }

    /**
     * Requests the verification email for the signed-in user and asks pedirCorreoVerificacion to
     * prepare the account's name first.
     */
    fun enviarCorreoVerificacion() {
        val user = auth?.currentUser ?: return
        pedirCorreoVerificacion(user, completarNombre = true)
    }

    // This part of MainScreenViewModel handles the email verification flow: requesting the
    // verification email, checking whether it was confirmed, mapping auth errors to codes,
    // and showing messages.
    // Used here, declared in other parts:
    //   fun getAuth(): FirebaseAuth?
    //   fun setFeedback(message: String, isError: Boolean)
    /** -------------------------------------------------------------------------
     * 📣 MENSAJES DE PROCESO
     * -------------------------------------------------------------------------*/
    /** Muestra un aviso al usuario. */
    fun mostrarAviso(mensaje: String, esError: Boolean = false) {
        // Alias of setFeedback with Spanish parameter names; an error flag defaults to false.
        setFeedback(mensaje, esError)
    }

    /** -------------------------------------------------------------------------
     * 📩 Verificación del correo
     * -------------------------------------------------------------------------*/
    /** Pide el correo si la cuenta todavía no confirmó la dirección. */
    internal fun pedirCorreoVerificacion(usuario: FirebaseUser, completarNombre: Boolean) {
        // An account without an email, or with a blank one, has nothing to verify and is skipped.
        val email = usuario.email?.takeIf(String::isNotBlank) ?: return
        // A verification entry left by another account is ignored, as if none existed.
        val estado = _dashboardState.value.verificacionCorreo?.takeIf { it.uid == usuario.uid }
        // An address already verified, or a send already in flight for this account, starts
        // nothing.
        if (usuario.isEmailVerified || estado?.enviando == true) return
        // enviado stays true for a minute after a successful send, which makes this check the
        // resend cooldown.
        if (estado?.enviado == true) return
        // The state is marked as sending before the coroutine starts, so a repeated call in the
        // meantime returns at the guard above.
        publicarEstadoCorreo(usuario) { it.copy(enviando = true) }
        viewModelScope.launch {
            try {
                // Los correos de Firebase salen en español.
                getAuth()?.setLanguageCode("es")
                // Preparing the name may take at most 8 seconds; on timeout withTimeoutOrNull
                // gives null and the email is sent anyway.
                if (completarNombre) withTimeoutOrNull(8_000L) { prepararCorreoVerificacion() }
                // Si Firebase rechaza el enlace de regreso, se envía el correo simple.
                try {
                    // The first attempt carries a return link; only a FirebaseAuthException falls
                    // back to the plain email below, while any other failure goes to the outer
                    // catch.
                    usuario.sendEmailVerification(
                        ActionCodeSettings.newBuilder()
                            .setUrl("https://app.example/")
                            .build()
                    ).await()
                } catch (error: FirebaseAuthException) {
                    // The rejected attempt with a return link is logged before the plain email is
                    // tried.
                    registrarErrorAuth("verificar el correo con regreso", error)
                    usuario.sendEmailVerification().await()
                }
                // Marks the send as finished, starting the one-minute cooldown that the guard
                // above checks.
                publicarEstadoCorreo(usuario) { it.copy(enviando = false, enviado = true) }
                // The confirmation appears only while the same account is on screen.
                if (_dashboardState.value.uid == usuario.uid)
                    setFeedback("Te enviamos un correo a $email para verificar que es tuyo. Revisá también el spam.", false)
                // Un nuevo envío queda disponible al cabo de un minuto.
                delay(60_000L)
                // After the 60 second delay a new request is allowed again; if the coroutine is
                // cancelled during the delay, enviado stays true.
                publicarEstadoCorreo(usuario) { it.copy(enviado = false) }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends and the error branch below does
                // not show a message for it.
                throw error
            } catch (error: Exception) {
                // Any other failure is logged, the sending mark is cleared so the user can try
                // again, and the message appears only for the same account.
                registrarErrorAuth("verificar el correo", error)
                publicarEstadoCorreo(usuario) { it.copy(enviando = false) }
                if (_dashboardState.value.uid == usuario.uid)
                    setFeedback(mensajeErrorVerificacion(codigoErrorAuth(error)), true)
            }
        }
    }

    /** Actualiza el estado del correo solo si la cuenta sigue siendo la misma. */
    private fun publicarEstadoCorreo(usuario: FirebaseUser, actualizar: (VerificacionCorreo) -> VerificacionCorreo) {
        // Changes only the signed-in account's state; a missing or foreign entry is first replaced
        // by a fresh one marked unverified, then the given change is applied to it.
        _dashboardState.update { estado ->
            if (estado.uid != usuario.uid) return@update estado
            val actual = estado.verificacionCorreo?.takeIf { it.uid == usuario.uid }
                ?: VerificacionCorreo(usuario.uid, verificado = false)
            estado.copy(verificacionCorreo = actualizar(actual))
        }
    }

    /** Revisa la confirmación de la cuenta vigente. */
    fun comprobarCorreoVerificado() {
        // Only a signed-in account with an email is checked.
        val usuario = getAuth()?.currentUser?.takeIf { !it.email.isNullOrBlank() } ?: return
        // The flag cached in the Firebase user is shown at once; when it still says unverified, a
        // coroutine asks for fresh data.
        publicarConfirmacionCorreo(usuario, usuario.isEmailVerified)
        if (!usuario.isEmailVerified) {
            viewModelScope.launch { comprobarCorreoVerificadoLambda(usuario) }
        }
    }

    /** Publica el resultado solo si la cuenta no cambió. */
    internal fun publicarConfirmacionCorreo(usuario: FirebaseUser, verificado: Boolean) {
        // A result for an account no longer on screen is dropped; otherwise only verificado
        // changes and the sending fields are kept.
        _dashboardState.update { estado ->
            if (estado.uid != usuario.uid) return@update estado
            val actual = estado.verificacionCorreo?.takeIf { it.uid == usuario.uid }
                ?: VerificacionCorreo(usuario.uid, verificado = verificado)
            estado.copy(verificacionCorreo = actual.copy(verificado = verificado))
        }
    }

    /** Traduce la excepción a un código de error de autenticación. */
    internal fun codigoErrorAuth(error: Throwable): String? = when (error) {
        is FirebaseAuthException -> error.errorCode
        is FirebaseNetworkException -> "SIN_CONEXION"
        is FirebaseTooManyRequestsException -> "ERROR_TOO_MANY_REQUESTS"
        else -> null
    }

    /** Registra el error de autenticación en el log. */
    internal fun registrarErrorAuth(operacion: String, error: Exception) {
        // runCatching keeps any failure of the logging call itself from reaching the caller.
        runCatching {
            // The log line names the operation and the auth error code, or the exception's simple
            // class name when there is no code.
            Log.w("Nandu", "Error al $operacion: ${codigoErrorAuth(error) ?: error::class.java.simpleName}", error)
        }
    }

    /** Muestra un error de autenticación como mensaje. */
    fun reportAuthError(message: String) {
        // Always reported as an error.
        setFeedback(message, true)
    }

    /**
     * Fingerprint sign-in runs in a fixed order: the server issues a nonce for account and device,
     * the local key signs the message built from them, the server turns the signature into a
     * custom token, and Firebase signs in with it.
     */
    fun ingresarConHuella() {
        // Without the fingerprint helper, the server client or an enrolled account, the call does
        // nothing and shows nothing.
        val ingreso = ingresoHuella ?: return
        val servidor = servidorHuella ?: return
        val cuenta = ingreso.cuenta.value ?: return
        val auth = getAuth() ?: run {
            setFeedback("No se pudo iniciar el servicio de cuentas.", true)
            return
        }
        // The busy check comes after the service check, so a missing auth service is always
        // reported.
        if (_dashboardState.value.isAuthenticating) return
        marcarAutenticando(true)
        viewModelScope.launch {
            try {
                // The device id is part of both the challenge and the signed message, so a
                // signature only serves for this phone.
                val deviceId = sessionRepository.deviceId
                val nonce = servidor.desafio(cuenta.uid, deviceId)
                val mensaje = mensajeIngresoHuella(cuenta.uid, deviceId, nonce)
                // The result is either Lista with signature bytes or Fallida with an error kind
                // and a detail.
                val firmado = ingreso.firmar(mensaje)
                when (firmado) {
                    is ResultadoFirma.Fallida -> {
                        // Only LLAVE_INVALIDADA drops the local enrollment; any other failure
                        // keeps it, so the user can try again with the same key.
                        if (firmado.error == ErrorHuella.LLAVE_INVALIDADA) {
                            // La llave quedó invalidada: se limpia la inscripción local.
                            ingreso.olvidar()
                        }
                        // The spinner is cleared before the message; when
                        // mensajeErrorIngresoHuella gives null, nothing is shown.
                        _dashboardState.update { it.copy(isAuthenticating = false) }
                        mensajeErrorIngresoHuella(firmado.error, firmado.detalle)
                            ?.let { setFeedback(it, true) }
                        return@launch
                    }
                    is ResultadoFirma.Lista -> {
                        // NO_WRAP gives the Base64 text on one line without line breaks.
                        val firma = Base64.encodeToString(firmado.firma, Base64.NO_WRAP)
                        val token = servidor.ingresar(cuenta.uid, deviceId, nonce, firma)
                        // A sign-in result without a user becomes an IllegalStateException and
                        // follows the error branch below.
                        val user = auth.signInWithCustomToken(token).await().user
                            ?: error("Sin usuario")
                        // The lock is told a session started; the second argument is true, as for
                        // any fresh sign-in.
                        bloqueo?.sesionIniciada(user.uid, true)
                        // The name prefers a non-blank Firebase display name and falls back to the
                        // one saved with the enrollment; the email likewise falls back to the
                        // enrolled one.
                        _dashboardState.update {
                            it.copy(
                                isLoggedIn = true,
                                uid = user.uid,
                                docenteNombre = user.displayName?.takeIf { nombre -> nombre.isNotBlank() }
                                    ?: cuenta.nombre,
                                docenteEmail = user.email ?: cuenta.email,
                                feedbackMessage = null,
                                isFeedbackError = false
                            )
                        }
                        // A fingerprint sign-in counts as a fresh login, so the phone is always
                        // activated.
                        startMobileSession(user.uid, freshLogin = true)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure of the challenge, the signature exchange or the Firebase sign-in
                // lands here.
                registrarErrorAuth("ingresar con huella", e)
                _dashboardState.update { it.copy(isAuthenticating = false) }
                // rechazoIngresoHuella gives a message and whether the server rejected the key, or
                // null for any other error.
                val rechazo = rechazoIngresoHuella(e)
                if (rechazo?.second == true) {
                    // El servidor rechazó la llave: se olvida la inscripción local.
                    ingreso.olvidar()
                }
                // Without a known rejection the generic connection message is shown.
                setFeedback(
                    rechazo?.first ?: "No se pudo entrar con la huella. Revisá tu conexión y volvé a intentar.",
                    true
                )
            }
        }
    }

    /**
     * Clears only the local enrollment and confirms it to the user; no server call is made here.
     */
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
        // Called when the screen reports the fingerprint switch; both the helper and the server
        // client are needed.
        val ingreso = ingresoHuella ?: return
        val servidor = servidorHuella ?: return
        val estado = _dashboardState.value
        // Nothing happens before sign-in completes, the profile has loaded and any device wait
        // ends; the enrollment below takes its name and email from that loaded profile.
        if (!estado.isLoggedIn || !estado.perfilCargado || estado.deviceWaitUntilMillis != null) return
        val uid = estado.uid
        val local = ingreso.cuenta.value
        // Only two cases act; a switch and key that already agree with the account fall to the
        // else branch and change nothing.
        when {
            // Huella apagada con la llave de esta cuenta: se cancela la sincronización
            // pendiente, se olvida la llave y se desvincula en el servidor.
            !huellaActiva && local?.uid == uid -> {
                // The running sync is cancelled first so it cannot enroll again after the key is
                // forgotten.
                sincronizacionHuella?.cancel()
                ingreso.olvidar()
                // The server unlink runs in the background; a failure is only logged, and the
                // local key stays forgotten.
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
                // A sync already running is left to finish instead of starting a second one.
                val actual = sincronizacionHuella
                if (actual?.isActive == true) return
                sincronizacionHuella = viewModelScope.launch {
                    try {
                        // A key left by another account is forgotten before a new key is created
                        // for this uid.
                        if (local != null) ingreso.olvidar()
                        // Creates the key for this uid and returns the public key to send to the
                        // server.
                        val llavePublica = ingreso.inscribir(uid)
                        // The server links that public key to this device id.
                        servidor.vincular(sessionRepository.deviceId, llavePublica)
                        // Only a key the server holds makes the account available at sign-in.
                        ingreso.registrada(
                            com.valdaro.xq.seguridad.CuentaConHuella(uid, estado.docenteNombre, estado.docenteEmail)
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Failures are only logged; the next call with the switch on tries again,
                        // since the local key still differs from the account.
                        registrarErrorAuth("sincronizar huella", e)
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * A session without a Firebase sign-in: uses the signed-in uid if any, otherwise the fixed
     * local id, and marks a loaded teacher profile so no welcome step appears.
     */
    fun enterDemoSession(email: String = "docente@demo.example") {
        val uid = getAuth()?.currentUser?.uid ?: "docente-xq-local"
        // The name is the email's part before "@" with the first letter uppercased; the default
        // address gives "Docente".
        _dashboardState.update {
            it.copy(
                isLoggedIn = true,
                uid = uid,
                docenteNombre = email.substringBefore("@").replaceFirstChar { char -> char.uppercase() },
                docenteEmail = email,
                feedbackMessage = null,
                userRole = "docente",
                perfilCargado = true
            )
        }
        // Loads hierarchy and students for this uid; shared sync starts afterwards only when a
        // Firebase user has the same uid.
        refreshFromFirestore(uid)
    }

    /**
     * A sign-out chosen by the user has no message to show afterwards.
     */
    fun signOut() {
        closeSession(null)
    }

    /**
     * isSigningOut is set only on the delayed student path below, so a second call during that
     * delay is ignored.
     */
    private fun closeSession(feedback: String? = null) {
        val state = _dashboardState.value
        if (state.isSigningOut) return

        val context = appContext

        // Un alumno con avisos activos los desactiva antes de cerrar sesión,
        // con un tope de 3 s.
        if (state.isAlumnoReadOnly && state.avisosAlumnoActivos && context != null) {
            // The flag is raised first, blocking a second close and making the boards listener
            // ignore late snapshots.
            _dashboardState.update {
                it.copy(
                    isSigningOut = true
                )
            }
            // Dejar de escuchar avisos y apagar las notificaciones del alumno.
            avisosAlumnoJob?.cancel()
            // Notifications for this account are switched off before the boards are synced.
            FcmCourseManager.setStudentNotificationsEnabled(context, state.uid, false)

            // The boards sync may take at most 3 seconds; endSession runs in finally whether it
            // finishes, times out or fails.
            viewModelScope.launch {
                try {
                    withTimeoutOrNull(3000) { syncBoardsForSession(context, state) }
                } finally {
                    endSession(feedback)
                }
            }
            // The coroutine ends the session, so this path must not end it a second time.
            return
        }

        // Teachers, and students without active notices or without a context, end the session at
        // once.
        endSession(feedback)
    }

    /**
     * Termina la sesión propiamente dicha: limpia el estado local y cierra la
     * sesión en Firebase Auth.
     */
    private fun endSession(feedback: String?) {
        // Limpiar historial de navegación y datos de materias
        historialSecciones.clear()
        // Calendar and course information drop their data so the next account starts empty.
        calendario.reiniciar()
        informacion.reiniciar()
        // Bumping the revision makes any capture or suggestion still running discard its result.
        revisionBorradorSugerencia++
        capturaSugerenciaJob?.cancel()
        // Payment data of the old account is replaced with an empty state.
        _misPagos.value = MisPagosEstado()

        // Cerrar sesión en Firebase Auth.
        try {
            // A failing Firebase sign-out is swallowed; the local session is closed regardless.
            auth?.signOut()
        } catch (_: Throwable) {
            // La sesión se cierra igual.
        }

        // Cancelar el escuchador del celular activo y resetear el flag de sesión
        // para la próxima autenticación.
        mobileSessionJob?.cancel()
        // Set to null so the next session starts its own observer.
        mobileSessionJob = null
        deviceWaitJob?.cancel()
        deviceWaitJob = null
        // The next sign-in must load its data again.
        sessionDataLoaded = false

        // Only cancelled, not cleared; completarBienvenida checks isActive, which is false after
        // cancellation.
        profileJob?.cancel()
        profilePhotoJob?.cancel()
        profilePhotoJob = null
        // The loader of spreadsheet links stops and is cleared.
        vinculosPlanillaJob?.cancel()
        vinculosPlanillaJob = null
        // Apagar la sincronización compartida.
        stopSharedSync()

        // Cancelar y limpiar los jobs del dominio Pizarra.
        pizarraJob?.cancel()
        // Board-related loaders of the old account stop.
        programadosJob?.cancel()
        ownSubmissionsJob?.cancel()
        directMessageJob?.cancel()
        // Dropping the draft means the next message gets a new request id.
        directMessageDraft = null
        directMessageRequestId = null

        // Limpiar caches
        allTurnos = mutableListOf()
        // Each cache is replaced with a new empty list, not cleared in place.
        allDivisiones = mutableListOf()
        allAsignaturas = mutableListOf()
        allAlumnos = emptyList()
        allInstituciones = emptyList()

        // Avisar al bloqueo por inactividad que la sesión se cerró.
        bloqueo?.sesionCerrada()
        // Este celular deja de recibir los avisos de los cursos de la cuenta.
        appContext?.let { context -> viewModelScope.launch { FcmCourseManager.clearCourseTopics(context) } }

        // Resetear estado
        _dashboardState.value = XqDashboardState(
            columnConfig = _dashboardState.value.columnConfig,
            feedbackMessage = feedback,
        )
    }


    /**
     * Vincula este celular con la sesión móvil del usuario.
     *
     * Si no es un inicio de sesión nuevo ([freshLogin] = false) y el token ya
     * apunta a este dispositivo, no se vuelve a activar. Si se alcanzó el tope de
     * sesiones, se muestra la ventana de límite; ante cualquier otro error se
     * cierra la sesión.
     */
    internal fun startMobileSession(uid: String, freshLogin: Boolean) {
        // Reiniciar el flag: un inicio de sesión nuevo debe cargar los datos.
        sessionDataLoaded = false

        // The activation runs in a coroutine; its outcome decides whether session data loads at
        // once.
        viewModelScope.launch {
            val activated = try {
                // The device id stored with the account's token, or null when none is stored.
                val tokenDevice = sessionRepository.tokenDeviceId()
                // Activation is needed for a fresh login, when the token has no device, or when it
                // names another one. A restored session whose token already names this phone gives
                // false, so no data loads here; it loads when the active-device observer confirms
                // the phone.
                val needsProfound = freshLogin ||
                    tokenDevice == null ||
                    tokenDevice != sessionRepository.deviceId
                if (needsProfound) {
                    val result = sessionRepository.activateThisDevice()
                    // The result may start a wait, report a cancelled switch or name a closed
                    // session.
                    applyActivation(uid, result)
                }
                // The try's value tells continuarSesionMovil whether data may load now.
                needsProfound
            } catch (e: LimiteSesionesException) {
                // Tope lleno: mostrar la ventana de límite.
                mostrarLimiteSesiones(e)
                // The limit window is shown and the session stays open until
                // elegirSesionParaCerrar is called.
                return@launch
            } catch (e: Exception) {
                // Any other failure closes the session with a connection message.
                forceSignOut("No se pudo vincular este celular con tu cuenta. Revisa tu conexión e intenta nuevamente.")
                return@launch
            }
            continuarSesionMovil(uid, activated)
        }
    }

    /**
     * Watching the active device always starts first, so a later change can still load data or
     * sign out.
     */
    private fun continuarSesionMovil(uid: String, activated: Boolean) {
        watchActiveDevice(uid)
        // Los datos se cargan solo si se activó este celular y no hay espera pendiente.
        if (activated && _dashboardState.value.deviceWaitUntilMillis == null) {
            loadSessionData(uid)
        }
    }

    /**
     * Reached from startMobileSession and from a retry in elegirSesionParaCerrar; limiteSesiones
     * opens the limit window.
     */
    private fun mostrarLimiteSesiones(e: LimiteSesionesException) {
        // Opens the limit window with the server's list of sessions and its maximum.
        _dashboardState.update {
            it.copy(
                limiteSesiones = SesionesAbiertas(
                    sesiones = e.sesiones,
                    maximo = e.maximo
                )
            )
        }
    }

    // Session activation, listing and closing for the signed-in uid.
    fun elegirSesionParaCerrar(id: String?) {
        // Called from the limit window with the id of the session to close, or null when the user
        // gives up.
        val snapshot = _dashboardState.value
        // Without an open limit window there is nothing to choose.
        val sesiones = snapshot.limiteSesiones ?: return
        if (id == null) {
            // Giving up signs out, and the message names the maximum number of sessions.
            forceSignOut("No se inició la sesión: tu cuenta ya tiene ${sesiones.maximo} sesiones abiertas. Cerrá alguna para entrar.")
            return
        }
        // The uid is taken before the network call so a later account change can be detected.
        val uid = snapshot.uid
        // The window closes before the call, so it cannot be submitted twice.
        _dashboardState.update { it.copy(limiteSesiones = null) }
        viewModelScope.launch {
            try {
                // Activates this phone while closing the chosen session.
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
            // activated = true, so data loads right away unless this activation started a wait.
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
    private fun applyActivation(uid: String, desenlace: MobileSessionResult) {
        // The clock offset is refreshed on every activation, before any wait time is computed from
        // it.
        serverOffsetMillis = desenlace.serverOffsetMillis
        // A pending activation starts the wait; neither the cancellation nor the closed-session
        // message is shown then.
        if (desenlace.enEspera) {
            enterDeviceWait(
                uid = uid,
                activoDesdeServerMillis = desenlace.activoDesdeMillis,
                previousName = desenlace.previousDeviceName,
            )
            return
        }
        // The cancelled switch names the earlier device, or "otro celular" when its name is
        // unknown.
        if (desenlace.cancelled) {
            val nombre = desenlace.previousDeviceName ?: "otro celular"
            setFeedback("Volviste a tu celular vinculado: se canceló el cambio a $nombre.", false)
            return
        }
        // When another session was closed to make room, its name is shown.
        desenlace.cerrada?.let { setFeedback("Se cerró la sesión en $it.", false) }
    }

    /**
     * Lists the open sessions; a list already loading or a logged-out screen skips it.
     */
    fun cargarSesionesAbiertas() {
        // The uid is kept so the answer is dropped if the account changed meanwhile.
        val uid = _dashboardState.value.uid
        val snapshot = _dashboardState.value
        if (snapshot.cargandoSesiones || !snapshot.isLoggedIn) return
        // The spinner turns on and any earlier message is cleared before the call.
        _dashboardState.update {
            it.copy(cargandoSesiones = true, sesionesMensaje = null)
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
                            sesionesMensaje = mensajeSesiones(error, "No se pudieron consultar las sesiones abiertas."),
                            sesionesMensajeError = true,
                        )
                    }
                }
                return@launch
            }
            // The list is applied only for the same account.
            if (_dashboardState.value.uid == uid) {
                _dashboardState.update { it.copy(cargandoSesiones = false, sesionesAbiertas = sesiones) }
            }
        }
    }

    /**
     * Closes one open session; nothing starts while another list or close operation runs.
     */
    fun cerrarSesionAbierta(id: String) {
        val uid = _dashboardState.value.uid
        if (_dashboardState.value.cargandoSesiones) return
        _dashboardState.update {
            it.copy(cargandoSesiones = true, sesionesMensaje = null)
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
                            sesionesMensaje = mensajeSesiones(error, "No se pudo cerrar la sesión. Intentá de nuevo."),
                            sesionesMensajeError = true,
                        )
                    }
                }
                return@launch
            }
            // El usuario pudo salirse de la cuenta mientras cerraba una sesion: no
            // repintar la pantalla de una cuenta nueva.
            if (_dashboardState.value.uid != uid) return@launch
            // Without the closed device's name, "ese dispositivo" is used.
            val nombre = resultado.cerrada ?: "ese dispositivo"
            // The list returned by the server replaces the shown one, and the confirmation is not
            // an error.
            _dashboardState.update {
                it.copy(
                    cargandoSesiones = false,
                    sesionesAbiertas = resultado,
                    sesionesMensaje = "Se cerró la sesión en $nombre.",
                    sesionesMensajeError = false,
                )
            }
        }
    }

    /**
     * The callable's own text is shown only for NOT_FOUND, PERMISSION_DENIED and
     * FAILED_PRECONDITION and only when not blank; other codes, and errors that are not Functions
     * errors, get the generic text.
     */
    private fun mensajeSesiones(error: Exception, mensajeGenerico: String): String {
        // Para estos codigos se muestra el mensaje que devuelve la funcion invocable.
        val code = (error as? FirebaseFunctionsException)?.code
        val porCodigo = code in setOf(
            FirebaseFunctionsException.Code.NOT_FOUND,
            FirebaseFunctionsException.Code.PERMISSION_DENIED,
            FirebaseFunctionsException.Code.FAILED_PRECONDITION,
        )
        return error.message?.takeIf { porCodigo && it.isNotBlank() } ?: mensajeGenerico
    }

    /**
     * Starts the profile load once per session and only for the signed-in Firebase uid; the flag
     * is set before the coroutine so repeated device events do not start a second load.
     */
    private fun loadSessionData(uid: String) {
        if (sessionDataLoaded || auth?.currentUser?.uid != uid) return
        sessionDataLoaded = true
        profileJob = viewModelScope.launch {
            try {
                // A null role ends here: either the account changed during the read or no valid
                // role is stored, and userRole then stays blank.
                val rol = loadAccountProfile(uid) ?: return@launch
                startRoleSession(uid, rol)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure for an account no longer on screen is ignored.
                if (_dashboardState.value.uid != uid) return@launch
                // The guard is reset so «Reintentar» can load again.
                sessionDataLoaded = false
                runCatching { android.util.Log.w("Nandu", "No se pudo cargar el perfil", e) }
                setFeedback(
                    "No se pudo preparar tu cuenta. Revisá tu conexión y tocá «Reintentar».",
                    true
                )
            }
        }
    }

    /**
     * Clears the message with an empty string and loads again for the uid on screen.
     */
    fun retryLoadProfile() {
        setFeedback("", false)
        loadSessionData(_dashboardState.value.uid)
    }

    /**
     * Reads the user document from the server only; without a connection the read fails and
     * loadSessionData shows the retry message.
     */
    private suspend fun loadAccountProfile(uid: String): String? {
        val firestore = FirebaseFirestore.getInstance("default")
        val snap = firestore.collection("usuarios").document(uid).get(Source.SERVER).await()
        // The account changed during the read: nothing is applied and null stops the caller.
        if (_dashboardState.value.uid != uid) return null

        // Only these four roles are accepted; any other stored value counts as no role.
        val rol = snap.getString("rol")?.takeIf {
            it in listOf("alumno", "docente", "preceptor", "directivo")
        }

        // The Google provider's photo URL for the same uid, or an empty string for other sign-in
        // methods.
        val photoUrl = auth?.currentUser
            ?.takeIf { it.uid == uid }
            ?.providerData
            ?.firstOrNull { it.providerId == "google.com" }
            ?.photoUrl
            ?.toString()
            .orEmpty()
        val perfil = leerDatosPerfil(snap.data.orEmpty())
        // The stored displayName wins, then the profile's visible name; if both are blank the
        // current name stays.
        val nombreRaiz = snap.getString("displayName")?.takeIf { it.isNotBlank() }
            ?: perfil.nombreVisible.takeIf { it.isNotBlank() }
        val terminosAceptados = snap.getBoolean("aceptaTerminosLey25326") == true
        // Missing fields are listed only when there is a role; without one the list is empty.
        val faltantes = rol?.let { datosFaltantesPerfil(perfil, terminosAceptados, it) }.orEmpty()

        // Students are moved to the board section and given the free student plan; other roles
        // keep their section and subscription.
        _dashboardState.update {
            it.copy(
                docenteNombre = nombreRaiz ?: it.docenteNombre,
                docenteEmail = it.docenteEmail.ifBlank {
                    snap.getString("email").orEmpty()
                },
                terminosAceptados = terminosAceptados,
                fechaTerminosAceptados = fechaAceptacionPerfil(snap["terminosAceptadosAt"]),
                userRole = rol.orEmpty(),
                perfilCargado = true,
                missingProfileFields = faltantes,
                datosPerfil = perfil,
                fotoGooglePerfil = photoUrl,
                isAlumnoReadOnly = rol == "alumno",
                activeSection = if (rol == "alumno") DashboardSection.PIZARRA else it.activeSection,
                suscripcion = if (rol == "alumno") SuscripcionStateInfo("free_alumno", false, 0) else it.suscripcion
            )
        }
        return rol
    }

    /**
     * Loads the photo, then starts the student sync, or for other roles checks the subscription,
     * refreshes data and registers the device.
     */
    private fun startRoleSession(uid: String, role: String) {
        cargarFotoPerfil(uid)
        if (role == "alumno") {
            startAlumnoSync(uid)
        } else {
            refreshSubscriptionState(syncRemote = false)
            refreshFromFirestore(uid)
            registrarEquipoDocente(uid)
        }
    }

    /**
     * Without a context the device is not registered; the launched call goes to a two-argument
     * function of the same name, not back into this method.
     */
    private fun registrarEquipoDocente(uid: String) {
        val appContext = appContext ?: return
        viewModelScope.launch {
            registrarEquipoDocente(appContext, uid)
        }
    }

    /**
     * Writes a date as UTC text in the form yyyy-MM-dd'T'HH:mm:ss.SSS'Z'; each call builds its own
     * formatter, as SimpleDateFormat instances are not thread-safe.
     */
    private fun ahoraIso(fecha: Date = Date()): String {
        val formato = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formato.timeZone = TimeZone.getTimeZone("UTC")
        return formato.format(fecha)
    }

    /**
     * A stored ISO string is shortened directly; a Firestore Timestamp is first written as UTC
     * text by ahoraIso and then shortened; any other value gives null.
     */
    fun fechaAceptacionPerfil(valor: Any?): String? = when (valor) {
        is String -> fechaCortaAr(valor)
        is Timestamp -> fechaCortaAr(ahoraIso(valor.toDate()))
        else -> null
    }

    /**
     * Runs a Firestore transaction on the user document and returns the role that ends up stored,
     * which is an existing valid role when there is one.
     */
    private suspend fun guardarPerfilInicial(
        uid: String,
        email: String,
        nombreDeCuenta: String?,
        rol: String,
        datosAlumno: DatosPerfil?
    ): String {
        val ahora = ahoraIso()
        val firestore = FirebaseFirestore.getInstance("default")
        val ref = firestore.collection("usuarios").document(uid)

        // Only fills in the fields the user document is still missing.
        return firestore.runTransaction { transaccion ->
            val snap = transaccion.get(ref)
            // A stored role counts only if it is one of OPCIONES_ROL's keys.
            val rolExistente = snap.getString("rol")?.takeIf {
                it in OPCIONES_ROL.map { opt -> opt.clave }
            }
            // A role already stored is kept; the chosen role applies only to accounts without one.
            val rolFinal = rolExistente ?: rol
            val perfilExistente = leerDatosPerfil(snap.data.orEmpty())

            // Only fields the document still lacks are written, so repeating the welcome step
            // never overwrites data.
            buildMap<String, Any> {
                if (!snap.contains("uid")) put("uid", uid)

                // The email is filled only when the stored one is blank and the account has one.
                if (snap.getString("email").isNullOrBlank() && email.isNotBlank()) {
                    put("email", email)
                }

                // The role is written only when no valid role was stored.
                if (rolExistente == null) put("rol", rolFinal)

                // Terms acceptance and its time are written once; an earlier acceptance keeps its
                // original time.
                if (snap.getBoolean("aceptaTerminosLey25326") != true) {
                    put("aceptaTerminosLey25326", true)
                    put("terminosAceptadosAt", ahora)
                }

                // createdAt is written only when the document did not exist.
                if (!snap.exists()) put("createdAt", ahora)

                // A student's name from the form is written unless a name is already registered;
                // for other cases the account's display name is written only when displayName,
                // nombre and apellido are all blank.
                if (rolFinal == "alumno" && datosAlumno != null && !perfilExistente.nombreRegistrado) {
                    put("nombre", datosAlumno.nombre)
                    put("apellido", datosAlumno.apellido)
                    put("displayName", datosAlumno.nombreVisible)
                } else if (!nombreDeCuenta.isNullOrBlank() &&
                    listOf("displayName", "nombre", "apellido").all {
                        snap.getString(it).isNullOrBlank()
                    }
                ) {
                    put("displayName", nombreDeCuenta)
                }

                // A student's DNI is written only when none is registered yet.
                if (
                    rolFinal == "alumno" &&
                    !perfilExistente.dniAlumnoRegistrado &&
                    datosAlumno != null
                ) {
                    put("dni", datosAlumno.dni)
                }

                // isNotEmpty is checked before updatedAt is added, so a document that lacked
                // nothing gets no write at all.
                if (isNotEmpty()) put("updatedAt", ahora)
            }.let { updates ->
                if (updates.isNotEmpty()) transaccion.set(ref, updates, SetOptions.merge())
            }

            // The transaction's value is the final role.
            rolFinal
        }.await()
    }

    /**
     * Starts the wait shown while a pending activation of this phone takes effect.
     */
    private fun enterDeviceWait(uid: String, activoDesdeServerMillis: Long, previousName: String? = null, ) {
        // La hora de activación llega en reloj del servidor; se pasa a reloj local.
        val hastaMillisLocal = activoDesdeServerMillis - serverOffsetMillis
        // With activation at server time 10,000,000 and offset 2,000, the wait ends at local time
        // 9,998,000; an unknown earlier device name keeps the name already shown.
        _dashboardState.update { state ->
            state.copy(
                deviceWaitUntilMillis = hastaMillisLocal,
                deviceWaitPreviousName = previousName ?: state.deviceWaitPreviousName,
            )
        }
        // An earlier timer is replaced, so only one finish can fire.
        deviceWaitJob?.cancel()
        deviceWaitJob = viewModelScope.launch {
            // A time already past gives no delay and finishes at once.
            val restante = hastaMillisLocal - System.currentTimeMillis()
            if (restante > 0) delay(restante)
            finishDeviceWait(uid)
        }
    }

    /**
     * Ends the wait: clears its fields, tells the user the phone is now linked and loads session
     * data.
     */
    private fun finishDeviceWait(uid: String, ) {
        _dashboardState.update { state ->
            state.copy(
                feedbackMessage = "Este celular ya est\u00e1 vinculado a tu cuenta y puede acceder a tus recursos.",
                isFeedbackError = false,
                deviceWaitUntilMillis = null,
                deviceWaitPreviousName = null,
            )
        }
        loadSessionData(uid)
    }

    /**
     * Only one observer runs; flow errors are swallowed, which ends that observation without a
     * retry.
     */
    private fun watchActiveDevice(uid: String) {
        mobileSessionJob?.cancel()
        mobileSessionJob = viewModelScope.launch {
            sessionRepository.observeActiveDevice(uid)
                .catch { }
                .collect { device -> onActiveDeviceChanged(device, uid) }
        }
    }

    /**
     * Reacts to the account's active-device record: in multi-session mode by membership of this
     * phone in the list, otherwise by the single device id and its activation time.
     */
    internal fun onActiveDeviceChanged(device: ActiveMobileDevice?, uid: String = _dashboardState.value.uid) {
        // A missing record or a logged-out screen changes nothing.
        if (device == null || !_dashboardState.value.isLoggedIn) return
        if (device.multisesion) {
            // This phone is in the list: a running wait ends now and loads data, otherwise data
            // loads directly, and the load guard keeps it to once.
            if (device.equipos.contains(sessionRepository.deviceId)) {
                if (_dashboardState.value.deviceWaitUntilMillis != null) {
                    deviceWaitJob?.cancel()
                    finishDeviceWait(uid)
                    return
                }
                loadSessionData(uid)
                return
            }
            // Not in the list: only a snapshot from the server signs out; a cached one may be
            // stale and is ignored.
            if (!device.desdeCache) {
                forceSignOut("La sesi\u00f3n en este celular se cerr\u00f3 desde otro dispositivo. Volv\u00e9 a iniciar sesi\u00f3n.")
                return
            }
        } else if (device.deviceId != sessionRepository.deviceId) {
            // Another phone is the linked one; again only data confirmed by the server signs out,
            // naming the other device.
            if (!device.desdeCache) {
                forceSignOut(
                    "Tu cuenta se vincul\u00f3 a otro celular (" + device.deviceName +
                        ") y este ya no tiene acceso. Solo un celular puede estar vinculado a la vez."
                )
                return
            }
        } else {
            // Local time moved onto the server clock, to compare with the activation time.
            val ahoraServidor = System.currentTimeMillis() + serverOffsetMillis
            // Margen de un segundo antes de considerar que la activación es futura.
            if (device.activoDesdeMillis > ahoraServidor + 1000L) {
                // A future activation starts a wait, unless one is already running.
                if (_dashboardState.value.deviceWaitUntilMillis == null) {
                    enterDeviceWait(uid, device.activoDesdeMillis, null)
                    return
                }
            } else if (_dashboardState.value.deviceWaitUntilMillis == null) {
                // An activation already in effect loads data, but not while a wait is still
                // pending.
                loadSessionData(uid)
            }
        }
    }

    /**
     * Goes through closeSession, so a student's notification cleanup also runs before the message
     * appears.
     */
    private fun forceSignOut(message: String) {
        closeSession(message)
    }

    /**
     * Shows a section without touching the history; callers push to or pop from historialSecciones
     * before calling.
     */
    private fun mostrarSeccion(section: DashboardSection, cursoAviso: CursoDestinoOption? = null) {
        // Leaving the suggestion section abandons its draft captures and any capture still being
        // prepared.
        val saliendoDeSugerencias =
            _dashboardState.value.activeSection == DashboardSection.SUGERENCIAS &&
                section != DashboardSection.SUGERENCIAS
        if (saliendoDeSugerencias) {
            // Invalida cualquier captura de sugerencia en curso.
            revisionBorradorSugerencia++
            capturaSugerenciaJob?.cancel()
        }
        // Every section change clears the message and stores the given course notice, which is
        // null unless the board was opened from a notice.
        _dashboardState.update { state ->
            state.copy(
                activeSection = section,
                puedeVolver = historialSecciones.isNotEmpty(),
                feedbackMessage = null,
                pizarraCursoAviso = cursoAviso,
                isPreparingCapturaSugerencia = !saliendoDeSugerencias && state.isPreparingCapturaSugerencia,
                capturasSugerencia = if (saliendoDeSugerencias) emptyList() else state.capturasSugerencia,
            )
        }
        // The account screens refresh the profile photo; cargarFotoPerfil does nothing while a
        // photo job runs.
        if (section == DashboardSection.MI_CUENTA || section == DashboardSection.MAS) {
            cargarFotoPerfil(_dashboardState.value.uid)
        }
    }

    /**
     * Pushes a section onto the back history; beyond 30 entries the oldest are dropped from the
     * front.
     */
    private fun apilar(section: DashboardSection) {
        historialSecciones.addLast(section)
        // La pila guarda como mucho 30 secciones; se descartan las más viejas.
        while (historialSecciones.size > 30) {
            historialSecciones.removeFirst()
        }
    }

    /**
     * Pops trailing entries that belong to a tab other than INICIO, leaving the start tab's
     * screens underneath.
     */
    private fun quitarPantallasDePestanasSecundarias() {
        while (historialSecciones.isNotEmpty() && historialSecciones.last().pestana != PestanaPrincipal.INICIO) {
            historialSecciones.removeLast()
        }
    }

    /**
     * Public entry for opening a section with a back step.
     */
    fun selectSection(section: DashboardSection) = abrirSeccion(section)

    /**
     * The current section is pushed only when it differs, so reopening the same section adds no
     * back step.
     */
    private fun abrirSeccion(section: DashboardSection, cursoAviso: CursoDestinoOption? = null) {
        val activeSection = _dashboardState.value.activeSection
        if (section != activeSection) {
            apilar(activeSection)
        }
        mostrarSeccion(section, cursoAviso)
    }

    /**
     * Pops and shows the last section without pushing; false tells the caller the history is
     * empty.
     */
    fun navigateBack(): Boolean {
        val section = historialSecciones.removeLastOrNull() ?: return false
        mostrarSeccion(section)
        return true
    }

    /**
     * Retapping a tab returns to its root, switching to INICIO restores the last start-tab screen,
     * and any other switch shows the tab's root. With history [INICIO, CURSO] and MI_CUENTA open
     * under MAS, tapping INICIO pops CURSO and shows it, leaving [INICIO].
     */
    fun irAPestana(pestana: PestanaPrincipal) {
        val state = _dashboardState.value
        val activeSection = state.activeSection
        if (activeSection.pestana == pestana) {
            // Already at the tab's root.
            if (activeSection == pestana.seccion) {
                // Ya en la raíz de la pestaña: solo se refresca si hay un aviso de curso pendiente.
                if (state.pizarraCursoAviso != null) {
                    // Showing the root again clears the pending course notice.
                    mostrarSeccion(activeSection)
                }
                // Without a notice, retapping the root changes nothing.
                return
            }
            // For a secondary tab, only that tab's own entries are popped from the top.
            if (pestana != PestanaPrincipal.INICIO) {
                while (historialSecciones.lastOrNull()?.pestana == pestana) {
                    historialSecciones.removeLast()
                }
            } else {
                // Retapping INICIO from one of its inner screens clears the whole history.
                historialSecciones.clear()
            }
            mostrarSeccion(pestana.seccion)
            return
        }
        // Switching to INICIO drops the secondary tab's screens and shows the last start-tab
        // screen, or INICIO when none is left.
        if (pestana == PestanaPrincipal.INICIO) {
            quitarPantallasDePestanasSecundarias()
            mostrarSeccion(historialSecciones.removeLastOrNull() ?: DashboardSection.INICIO)
            return
        }
        // From the start tab, its current screen is pushed for the way back; from one secondary
        // tab to another, the first tab's screens are dropped.
        if (activeSection.pestana == PestanaPrincipal.INICIO) {
            apilar(activeSection)
        } else {
            quitarPantallasDePestanasSecundarias()
        }
        mostrarSeccion(pestana.seccion)
    }

    /**
     * Only stores which documents tab is selected.
     */
    fun setDocumentosTab(tab: Int) {
        _dashboardState.update { it.copy(documentosTab = tab) }
    }

    /**
     * Clears the message once the UI has shown it.
     */
    fun consumirFeedback() {
        _dashboardState.update { it.copy(feedbackMessage = null) }
    }

    /**
     * Lists the (subject, turno, division) courses of an institution, taken from subject records
     * and from students, without duplicates.
     */
    private fun cursosDeMaterias(
        state: XqDashboardState,
        institucion: String = state.activeInstitucion,
    ): List<CursoDeMateria> {
        // Subject records need a name and a division; names are uppercased with Locale.ROOT.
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
        // Students need a subject; turno and division come from their fields or, when blank, from
        // the course label. A student with blank turno and course "2do - Turno Tarde" gives turno
        // "Tarde" and division "2do".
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
            // The key ignores case in turno and division, and the subject is already uppercased,
            // so "MATE|Tarde|2do" and "MATE|TARDE|2DO" collapse into one entry.
            it.materia + "|" + it.turno.uppercase(Locale.ROOT) + "|" + it.division.uppercase(Locale.ROOT)
        }
    }

    /**
     * Groups the institution's courses by subject for the subjects list, sorted by name.
     */
    fun materiasDeInstitucion(): List<MateriaResumen> {
        val state = _dashboardState.value
        // PRIMARY strength makes the sort ignore case and accents.
        val collator = Collator.getInstance(Locale.forLanguageTag("es-AR"))
        collator.strength = Collator.PRIMARY
        return cursosDeMaterias(state)
            .groupBy { it.materia }
            .map { (nombre, cursos) ->
                val turnos = cursos.map { it.turno }.distinctBy { it.uppercase(Locale.ROOT) }
                // The count is the number of course entries of that subject, one per turno and
                // division.
                MateriaResumen(nombre, ordenarTurnos(turnos), cursos.size)
            }
            .sortedWith { a, b -> collator.compare(a.nombre, b.nombre) }
    }

    /**
     * Counts distinct subjects of an institution given as a record, by its "nivel - nombre" label.
     */
    fun cantidadMaterias(inst: InstitucionRecord): Int =
        cursosDeMaterias(_dashboardState.value, "${inst.nivel} - ${inst.nombre}").map { it.materia }.distinct().size

    /**
     * For the selected subject, its turnos in standard order, each with its divisions in grade
     * order; none without a selected subject.
     */
    fun turnosDeMateria(): List<TurnoResumen> {
        val state = _dashboardState.value
        val materia = state.materiaSeleccionada ?: return emptyList()
        val cursos = cursosDeMaterias(state).filter { it.materia == materia }
        return ordenarTurnos(cursos.map { it.turno }.distinctBy { it.uppercase() })
            .map { turno ->
                TurnoResumen(turno, ordenarGrados(cursos.filter { it.turno.equals(turno, true) }.map { it.division }.distinctBy { it.uppercase() }))
            }
    }

    /**
     * Divisions of the selected subject in the active turno, each with the number of its students.
     */
    fun gradosDeMateriaEnTurno(): List<GradoResumen> {
        val state = _dashboardState.value
        val materia = state.materiaSeleccionada ?: return emptyList()
        val cursos = cursosDeMaterias(state)
            .filter { it.materia == materia && it.turno.equals(state.activeTurno, true) }
        return ordenarGrados(cursos.map { it.division }.distinctBy { it.uppercase() }).map { g ->
            // Students of the selected subject enrolled in this division of the active turno
            val n = allAlumnos.count {
                // A student counts when the subject matches ignoring case and the student belongs
                // to that division of the active institution and turno.
                it.materia.trim().equals(materia, true) &&
                    belongsToDivision(it.institucion, it.turno, it.division, it.curso, state.activeInstitucion, state.activeTurno, g, state.instituciones)
            }
            GradoResumen(g, n)
        }
    }

    /**
     * Divisions loaded for a turno come only from division records, not from subjects or students.
     */
    fun gradosCargadosEnTurno(turno: String): List<String> {
        val state = _dashboardState.value
        return ordenarGrados(allDivisiones.filter {
            belongsToTurno(it.institucion, it.turno, null, state.activeInstitucion, turno, state.instituciones)
        }.map { it.nombre }.distinctBy { it.uppercase() })
    }

    /**
     * Opens the institution's subjects list with no subject selected.
     */
    fun abrirInstitucion(inst: InstitucionRecord) {
        selectInstitucion(inst)
        _dashboardState.update {
            it.copy(materiaSeleccionada = null)
        }
        selectSection(DashboardSection.MATERIAS)
    }

    /**
     * The name is trimmed and uppercased; a blank name does nothing.
     */
    fun abrirMateria(nombre: String) {
        val m = nombre.trim().uppercase()
        if (m.isEmpty()) return
        // A student skips the turno and division steps and goes straight to the course.
        if (_dashboardState.value.isAlumnoReadOnly) {
            selectOrAddAsignatura(m); selectSection(DashboardSection.CURSO); return
        }
        _dashboardState.update {
            it.copy(materiaSeleccionada = m)
        }
        selectSection(DashboardSection.TURNOS)
    }

    /**
     * Needs a selected subject; selects or creates the turno, then lists its divisions.
     */
    fun abrirTurno(turno: String) {
        if (_dashboardState.value.materiaSeleccionada == null) return
        selectOrAddTurno(turno)
        selectSection(DashboardSection.DIVISIONES)
    }

    /**
     * Selects or creates the division and then the subject record, in that order so the cascade
     * fills the course, and opens it.
     */
    fun abrirGrado(division: String) {
        val materia = _dashboardState.value.materiaSeleccionada ?: return
        selectOrAddDivision(division)
        selectOrAddAsignatura(materia)
        selectSection(DashboardSection.CURSO)
    }

    fun abrirPizarraDelCurso() = selectSection(DashboardSection.PIZARRA)

    /**
     * Opening from a notice passes the target course, which mostrarSeccion stores as
     * pizarraCursoAviso.
     */
    fun abrirPizarraDesdeAviso(curso: CursoDestinoOption) =
        abrirSeccion(DashboardSection.PIZARRA, curso)

    /**
     * Adds a subject to a course from one form; false for students or invalid input, true even
     * when the combination already existed.
     */
    fun agregarMateriaEnCurso(materia: String, turno: String, grado: String): Boolean {
        val state = _dashboardState.value
        if (state.isAlumnoReadOnly) return false
        val m = materia.trim().uppercase()
        val t0 = turno.trim()
        val g = grado.trim()
        if (m.isEmpty() || t0.isEmpty() || g.isEmpty()) {
            setFeedback("Completá la materia, el turno y el grado/curso.", true); return false
        }
        if (state.instituciones.isEmpty()) {
            setFeedback("Primero agregá una institución.", true); return false
        }
        // Use the standard spelling of the turno when it matches one
        val t = TURNOS_ESTANDAR.firstOrNull { it.equals(t0, true) } ?: t0
        // Existence is checked before the steps below change the caches.
        val yaExiste = cursosDeMaterias(state).any {
            it.materia == m && it.turno.equals(t, true) && it.division.equals(g, true)
        }
        // Order matters: each step cascades from the previous one, so the turno must be active
        // before the division, and the division before the subject.
        selectOrAddTurno(t)
        selectOrAddDivision(g)
        selectOrAddAsignatura(m)
        setFeedback(
            if (yaExiste) "$m ya estaba cargada en $g · Turno $t."
            else "Se agregó $m en $g · Turno $t.",
            false
        )
        return true
    }

    /**
     * Attaches an image to the suggestion draft; ignored unless signed in, on the suggestion
     * section, not busy and below MAX_CAPTURAS_SUGERENCIA.
     */
    fun agregarCapturaSugerencia(contexto: Context, uri: Uri) {
        val state = _dashboardState.value
        if (!state.isLoggedIn ||
            state.activeSection != DashboardSection.SUGERENCIAS ||
            state.isSendingSugerencia ||
            state.isPreparingCapturaSugerencia ||
            state.capturasSugerencia.size >= MAX_CAPTURAS_SUGERENCIA
        ) {
            return
        }
        _dashboardState.update { it.copy(isPreparingCapturaSugerencia = true) }
        // The application context is kept rather than the given one, so the coroutine holds no
        // screen context.
        val aplicacion = contexto.applicationContext
        // The revision is captured now; a result arriving after the draft changed is dropped.
        val revision = revisionBorradorSugerencia
        capturaSugerenciaJob = viewModelScope.launch {
            // Si el borrador cambió mientras se preparaba la captura, el resultado se descarta.
            try {
                // Reading and preparing the image runs on the IO dispatcher.
                val captura = withContext(Dispatchers.IO) {
                    prepararCapturaSugerencia(aplicacion, uri)
                }
                if (revisionBorradorSugerencia == revision) {
                    _dashboardState.update {
                        it.copy(capturasSugerencia = it.capturasSugerencia + listOf(captura))
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (revisionBorradorSugerencia == revision) {
                    // Only an IllegalArgumentException's message is shown to the user; any other
                    // failure gets the generic text.
                    setFeedback(
                        (e as? IllegalArgumentException)?.message
                            ?: "No pudimos preparar la captura. Probá con otra imagen.",
                        true
                    )
                }
            } finally {
                // The preparing flag is cleared only for the same revision; a newer revision has
                // already reset it.
                if (revisionBorradorSugerencia == revision) {
                    _dashboardState.update { it.copy(isPreparingCapturaSugerencia = false) }
                }
            }
        }
    }

    /**
     * Removes one capture; nothing changes while sending or preparing, or when the index is out of
     * range.
     */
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

    /**
     * Validates and launches a suggestion; the sending itself, including the revision check,
     * happens in enviarSugerenciaBlock.
     */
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
        val error = when {
            // The category must be one of the keys of CATEGORIAS_SUGERENCIA.
            CATEGORIAS_SUGERENCIA.none { it.first == categoria } ->
                "Elegí una categoría."
            // Length is counted after trimming and must be 10 to 1000 characters.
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
        // The sending flag is raised before the coroutine so a second tap returns at the first
        // guard.
        _dashboardState.update { it.copy(isSendingSugerencia = true) }
        // The revision lets the send body ignore a draft that changed while it ran.
        val revision = revisionBorradorSugerencia
        viewModelScope.launch {
            enviarSugerenciaBlock(categoria, descripcionLimpia, state, revision, onEnviada)
        }
    }

    /**
     * Sets course and subject directly and refilters the group, without running the turno and
     * division cascade.
     */
    fun selectCursoAndMateria(curso: String, materia: String) {
        _dashboardState.update {
            withFilteredGroup(
                it.copy(
                    activeCurso = curso,
                    activeMateria = materia,
                )
            )
        }
    }

    /**
     * Flips one column flag; an unknown key leaves the configuration unchanged.
     */
    fun toggleColumn(columnKey: String) {
        _dashboardState.update { state ->
            val config = state.columnConfig
            val nuevaConfig = when (columnKey) {
                "dni" -> config.copy(dni = !config.dni)
                "asistencia" -> config.copy(asistencia = !config.asistencia)
                "definitiva" -> config.copy(definitiva = !config.definitiva)
                else -> config
            }
            state.copy(columnConfig = nuevaConfig)
        }
    }

    /**
     * "ALL" resets every column to its default but keeps the DNI flag; "NO_DNI" hides only the
     * DNI; other presets change nothing.
     */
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
        // The uid is captured now so the search history goes to the account that typed.
        val uid = _dashboardState.value.uid
        viewModelScope.launch {
            // The active group is filtered by the query first. Every call is saved to history,
            // including an empty query.
            runSearchQuery(queryText, uid)
            historyRepository.guardarBusqueda(uid, queryText)
        }
    }

    /**
     * Adds a student to the active group; false when rejected, and the new student is shown before
     * it is stored.
     */
    fun addAlumno(rawDni: String, rawNombre: String): Boolean {
        // Names are stored uppercased.
        val nombre = rawNombre.trim().uppercase()
        if (nombre.isEmpty()) {
            setFeedback("Ingresa el apellido y nombre del alumno.", isError = true)
            return false
        }
        // The whole active group, not the search-filtered list in state.
        val existentes = alumnosDelCursoActivo()

        val dniInput = rawDni.trim()
        val dni: String
        val dniEsAusente: Boolean

        if (dniInput.isNotEmpty()) {
            // normalizeDni gives "S/D" for input it rejects, which here marks an invalid DNI.
            dni = DefaultDataRepository.normalizeDni(dniInput)
            if (dni == "S/D") {
                setFeedback("Si ingresas un DNI debe tener entre 7 y 9 dígitos numéricos, o déjalo vacío si aún no dispones del dato.", isError = true)
                return false
            }
            // Both sides are normalized so that differently formatted inputs of the same DNI
            // collide.
            val duplicado = existentes.firstOrNull {
                DefaultDataRepository.normalizeDni(it.dni) == dni
            }
            // A duplicate message names the student who already has that DNI.
            if (duplicado != null) {
                setFeedback("Ya existe un alumno con el DNI $dni (${duplicado.nombre}).", isError = true)
                return false
            }
            dniEsAusente = false
        } else {
            // Without a DNI, duplicates are found by exact name ignoring case instead.
            dni = "S/D"
            dniEsAusente = true
            val mismoNombre = existentes.firstOrNull { it.nombre.equals(nombre, ignoreCase = true) }
            if (mismoNombre != null) {
                setFeedback(
                    "El alumno \"$nombre\" ya figura en el padrón del curso.",
                    isError = true
                )
                return false
            }
        }

        val currentState = _dashboardState.value
        // The id base is a slug of institution, turno, division and subject, cut to 36 characters.
        val base = DefaultDataRepository.makeSlug(
            "${currentState.activeInstitucion}-" +
                "${currentState.activeTurno}-" +
                "${currentState.activeDivision}-" +
                currentState.activeMateria
        ).take(36)
        // With a DNI the id is deterministic, so the same DNI in the same group always gives the
        // same id; without one, the name slug and the current millis make it unique.
        val id = if (!dniEsAusente) {
            "$base-dni-$dni"
        } else {
            "$base-${DefaultDataRepository.makeSlug(nombre)}-${System.currentTimeMillis()}"
        }
        // The student takes the active subject's space id, so a student added to a shared subject
        // joins that space.
        val newAlumno = AlumnoRecord(
            id = id,
            dni = dni,
            nombre = nombre,
            institucion = currentState.activeInstitucion,
            turno = currentState.activeTurno,
            division = currentState.activeDivision,
            curso = currentState.activeCurso,
            materia = currentState.activeMateria,
            espacioId = activeGroupEspacio(currentState)
        )
        // The cache stays sorted by surname after each addition.
        allAlumnos = sortAlumnosByApellido(allAlumnos + newAlumno)
        val filteredStudents = filterByActiveGroup(allAlumnos, currentState)
        // List and stats come from the whole group, not from a search-filtered list.
        _dashboardState.update { it.copy(
            alumnos = filteredStudents,
            courseStats = recalcStats(filteredStudents),
            feedbackMessage = if (!dniEsAusente) {
                "Alumno \"$nombre\" registrado con DNI único $dni."
            } else {
                "Alumno \"$nombre\" registrado sin DNI (S/D). Podés completarlo en Gestión de alumnos de la web."
            },
            isFeedbackError = false,
            syncStatusText = "${filteredStudents.size} alumnos en este grupo"
        ) }

        val uid = currentState.uid
        viewModelScope.launch {
            // Stored in the background; the result is not checked.
            dataRepository.createAlumno(uid, newAlumno)
        }
        return true
    }

    /**
     * Edits a grade in the visible list; only the "definitiva" key is handled.
     */
    fun updateGrade(alumnoId: String, fieldKey: String, newValue: String) {
        // Un valor vacío se guarda como "S/C".
        val submitted = newValue.trim().ifEmpty { "S/C" }

        val currentState = _dashboardState.value
        var updatedAlumno: AlumnoRecord? = null
        // Built from the visible list, so the current search filter stays applied.
        val updatedList = currentState.alumnos.map { alumno ->
            if (alumno.id != alumnoId) return@map alumno
            // map is inline, so the return in the else branch leaves updateGrade itself, before
            // any state changes, for any key other than "definitiva".
            when (fieldKey) {
                "definitiva" -> alumno.copy(definitiva = submitted).also { updatedAlumno = it }
                else -> return // Solo la nota definitiva se edita desde aquí.
            }
        }
        // The cache gets the same edit by id.
        allAlumnos = allAlumnos.map { if (it.id == alumnoId) updatedAlumno ?: it else it }
        _dashboardState.update { it.copy(alumnos = updatedList) }

        val alumnoToPersist = updatedAlumno
        val uid = currentState.uid
        // Nothing is stored when no student matched the id.
        if (alumnoToPersist != null) {
            viewModelScope.launch {
                dataRepository.updateAlumno(uid, alumnoToPersist, mapOf(fieldKey to submitted))
            }
        }
    }

    /**
     * Saves one day's attendance; the key must be YYYY-MM-DD and at least one mark must be given.
     */
    fun saveDailyAttendance(dateKey: String, displayDate: String, marksByAlumnoId: Map<String, String>) {
        val normalizedDateKey = dateKey.trim()
        if (!normalizedDateKey.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) || marksByAlumnoId.isEmpty()) return

        val marcados = mutableListOf<AlumnoRecord>()
        // Only students with a mark of P, A or AJ, trimmed and in any case, change; everyone else
        // keeps their record.
        val updatedList = allAlumnos.map { alumno ->
            val status = marksByAlumnoId[alumno.id]
                ?.trim()
                ?.uppercase()
                ?.takeIf { it in setOf("P", "A", "AJ") }
                ?: return@map alumno

            // Se registra la marca del día y se recalcula el porcentaje de presentes.
            val nextByDate = alumno.asistenciaPorFecha.toMutableMap().apply {
                set(normalizedDateKey, status)
            }
            // With keys in the YYYY-MM-DD form checked above, the largest key is the latest day,
            // and asisMat takes that day's mark.
            val latestDate = nextByDate.keys.maxOrNull() ?: normalizedDateKey
            val latestStatus = nextByDate[latestDate] ?: status
            val total = nextByDate.size.coerceAtLeast(1)
            // Only P counts as present: marks P, A, AJ, P give 2 of 4, so asisTot becomes 50.
            val presentes = nextByDate.values.count { it == "P" }
            // The percentage is rounded and kept within 0 to 100.
            val notaPresentismo = (presentes * 100.0 / total).roundToInt().coerceIn(0, 100)
            alumno.copy(
                asistenciaPorFecha = nextByDate,
                asisMat = latestStatus,
                asisTot = notaPresentismo
            ).also { marcados.add(it) }
        }
        // The cache is replaced before the group is refiltered from it.
        allAlumnos = updatedList
        val currentState = _dashboardState.value
        val filteredStudents = filterByActiveGroup(allAlumnos, currentState)
        // The message counts only the students that got a valid mark.
        _dashboardState.update { it.copy(
            alumnos = filteredStudents,
            courseStats = recalcStats(filteredStudents),
            feedbackMessage = "Asistencia del $displayDate guardada para ${marcados.size} alumno(s).",
            isFeedbackError = false,
            syncStatusText = "${filteredStudents.size} alumnos en este grupo"
        ) }

        val uid = currentState.uid
        viewModelScope.launch {
            // Calls a three-argument function of the same name with just the changed students.
            saveDailyAttendance(marcados, uid, normalizedDateKey)
        }
    }

    /** Alumnos del grupo activo. */
    fun alumnosDelCursoActivo(): List<AlumnoRecord> =
        filterByActiveGroup(allAlumnos, _dashboardState.value)

    /**
     * Número de orden (desde 1) de cada alumno del grupo activo, calculado sin aplicar
     * el filtro de búsqueda.
     */
    fun numerosDeOrden(): Map<String, Int> =
        alumnosDelCursoActivo().mapIndexed { i, a -> a.id to (i + 1) }.toMap()

    /** Períodos lectivos usados por los alumnos. */
    fun periodosLectivosUsados(): List<String> = periodosUsados(allAlumnos)

    /** Evaluativos del curso activo. */
    fun evaluativosDelCurso(): List<EvaluativoResumen> = evaluativosDe(alumnosDelCursoActivo())

    /**
     * Aplica en memoria las notas de una planilla de corrección de TP ya cargada y
     * refresca el grupo activo.
     */
    internal fun aplicarNotaCorreccionTp(uid: String, planilla: PlanillaCorreccionTp) {
        // Applies a loaded TP correction sheet to the grades cache.
        val state = _dashboardState.value
        // Only for the same teacher account; students are skipped.
        if (state.uid != uid || state.isAlumnoReadOnly) return
        // Only a sheet in state "cargada" with an evaluation id is applied.
        if (planilla.estado != "cargada" || planilla.evaluativoId.isBlank()) return

        // Evaluación de cada fila, por (alumnoId, espacioId).
        val notaPorAlumno = planilla.filas.associate { (it.registroId to it.espacioId) to it.evaluacion }
        // A sheet without rows changes nothing.
        if (notaPorAlumno.isEmpty()) return
        val layerId = planilla.evaluativoId

        // Rows match students by record id and space id together; a student absent from the sheet
        // keeps the record as it was.
        val actualizados = allAlumnos.map { a ->
            val nota = notaPorAlumno[a.id to a.espacioId] ?: return@map a
            // The grade is stored under the sheet's evaluation id, replacing an earlier grade
            // under that id.
            a.copy(evaluaciones = a.evaluaciones + (layerId to nota))
        }
        allAlumnos = actualizados
        // The visible group and stats are rebuilt from the updated cache.
        refrescarGrupoActivo()
    }

    /** Reaplica el grupo activo y la búsqueda sin tocar los datos fuente. */
    private fun refrescarGrupoActivo() {
        // Refilters from the cache with the current search: a student matches by name ignoring
        // case or by a DNI substring.
        val currentState = _dashboardState.value
        val query = currentState.searchQuery.trim()
        val filtrados = filterByActiveGroup(allAlumnos, currentState)
            .filter { alumno ->
                query.isEmpty() ||
                    alumno.nombre.contains(query, ignoreCase = true) ||
                    alumno.dni.contains(query)
            }
        _dashboardState.update { it.copy(
            alumnos = filtrados,
            courseStats = recalcStats(filtrados)
        ) }
    }

    /**
     * Students are refused silently; accounts without write access are refused with a message
     * about the ended trial.
     */
    private fun puedeCargarNotas(state: XqDashboardState): Boolean {
        if (state.isAlumnoReadOnly) return false
        if (!state.suscripcion.accesoEscritura) {
            setFeedback("Tu período de prueba terminó: activá la suscripción para cargar notas.", isError = true)
            return false
        }
        return true
    }

    /**
     * Saves the active subject's grading configuration; true when saved or when nothing changed.
     */
    internal suspend fun guardarConfiguracionNotas(
        configuracion: ConfiguracionNotas,
        inicial: ConfiguracionNotas = _dashboardState.value.configuracionNotas
    ): Boolean {
        val state = _dashboardState.value
        if (!puedeCargarNotas(state)) return false
        // Period names are trimmed before validation and before saving.
        val cierres = configuracion.cierres.map { it.copy(periodo = it.periodo.trim()) }
        val desaprobadas = configuracion.desaprobadas
        val error = when {
            state.activeMateria.isBlank() ||
                state.activeMateria.equals("Sin asignatura seleccionada", ignoreCase = true) ->
                "Elegí una asignatura para configurar sus notas."
            // A failing range needs 1 ≤ desde ≤ hasta ≤ 10; desde 4 with hasta 3 is rejected.
            desaprobadas != null &&
                (desaprobadas.desde !in 1.0..10.0 || desaprobadas.hasta !in desaprobadas.desde..10.0) ->
                "Ingresá un rango de desaprobación válido entre 1 y 10."
            // An empty (not null) list of final evaluations means none was chosen.
            configuracion.evaluativosFinal?.isEmpty() == true ->
                "Elegí al menos un evaluativo para calcular la nota final."
            // Every close needs an id and a period name of 1 to 40 characters.
            cierres.any { it.id.isBlank() || it.periodo.isBlank() || it.periodo.length > 40 } ->
                "Ingresá un nombre de período para cada cierre."
            // Una lista vacía (no nula) indica selección manual sin evaluativos elegidos.
            cierres.any { it.evaluativos?.isEmpty() == true } ->
                "Elegí al menos un evaluativo para cada cierre con selección manual."
            // Two closes with the same id are rejected.
            cierres.distinctBy { it.id }.size != cierres.size ->
                "Hay cierres repetidos en la configuración."
            else -> null
        }
        if (error != null) {
            setFeedback(error, true)
            return false
        }
        // Final evaluations compare as sets, so reordering them is not a change; closes compare as
        // lists, so their order counts.
        val cambiaDesaprobadas = configuracion.desaprobadas != inicial.desaprobadas
        val cambiaEvaluativosFinal =
            configuracion.evaluativosFinal?.toSet() != inicial.evaluativosFinal?.toSet()
        val cambiaCierres = cierres != inicial.cierres
        val camposCambiados = buildSet {
            if (cambiaDesaprobadas) add("desaprobadas")
            if (cambiaEvaluativosFinal) add("evaluativosFinal")
            if (cambiaCierres) add("cierres")
        }
        // Nothing changed: success without a write.
        if (camposCambiados.isEmpty()) return true
        // An existing record is updated; otherwise one is rebuilt from the active group, and the
        // last save argument marks it as new.
        val existente = asignaturaActiva(state)
        val asignatura = existente
            ?: asignaturaRecuperada(state, state.activeMateria, alumnosDelCursoActivo())
        val actualizada = asignatura.copy(configuracionNotas = configuracion.copy(cierres = cierres))
        // Only the names of the changed fields are sent with the record.
        val guardado = dataRepository.saveConfiguracionNotas(
            state.uid,
            actualizada,
            camposCambiados,
            existente == null
        )
        // La sesión cambió mientras se guardaba: no se toca el estado local.
        if (_dashboardState.value.uid != state.uid) return guardado
        // A failed save leaves the cache untouched.
        if (!guardado) {
            setFeedback("No se pudo guardar la configuración de notas. Volvé a intentarlo.", true)
            return false
        }
        // The cached record is found by id and space id together.
        val indice = allAsignaturas.indexOfFirst {
            it.id == asignatura.id && it.espacioId == asignatura.espacioId
        }
        // A record absent from the cache is added using the saved one as base.
        val base = allAsignaturas.getOrElse(indice) { asignatura }
        // The copy below uses positional arguments, which fill the first three properties of
        // ConfiguracionNotas in declaration order.
        val configuracionBase = base.configuracionNotas
        // Solo se pisan los campos que cambiaron; el resto conserva lo que ya tenía la asignatura.
        val guardada = base.copy(
            configuracionNotas = configuracionBase.copy(
                if (cambiaDesaprobadas) configuracion.desaprobadas else configuracionBase.desaprobadas,
                if (cambiaEvaluativosFinal) configuracion.evaluativosFinal else configuracionBase.evaluativosFinal,
                if (cambiaCierres) cierres else configuracionBase.cierres
            )
        )
        if (indice < 0) {
            allAsignaturas.add(guardada)
        } else {
            allAsignaturas[indice] = guardada
        }
        // The shown configuration is read back through asignaturaActiva, so it matches the cache
        // just updated.
        _dashboardState.update { current ->
            current.copy(
                configuracionNotas = asignaturaActiva(current)?.configuracionNotas ?: ConfiguracionNotas(),
                feedbackMessage = "Configuración de notas guardada.",
                isFeedbackError = false
            )
        }
        return true
    }

    /**
     * Saves a student's final grade; true also when the value did not change.
     */
    internal suspend fun guardarNotaFinal(fila: AlumnoRecord, valor: String): Boolean {
        val state = _dashboardState.value
        if (!puedeCargarNotas(state)) return false
        // The row must still be in the active group, matched by id and space id.
        val alumno = alumnosDelCursoActivo().firstOrNull {
            it.id == fila.id && it.espacioId == fila.espacioId
        } ?: return false
        val manual = notaFinalManual(valor)
        // Values equal after notaFinalManual count as unchanged and skip the write.
        if (manual == notaFinalManual(alumno.definitiva)) return true
        // A blank entry is stored as "S/C".
        val definitiva = if (manual == null) {
            "S/C"
        } else {
            // parsearNota gives null for values the message below rejects.
            val nota = parsearNota(manual)
            if (nota == null) {
                setFeedback("La nota final debe estar entre 1 y 10, con hasta dos decimales.", true)
                return false
            }
            // The stored text is formatearNota's form of the parsed grade.
            formatearNota(nota)
        }
        val guardado = dataRepository.saveNotaFinal(state.uid, alumno, definitiva)
        // After an account change the state is left alone and the raw result returned.
        if (_dashboardState.value.uid != state.uid) return guardado
        if (!guardado) {
            setFeedback("No se pudo guardar la nota final. Volvé a intentarlo.", true)
            return false
        }
        // The cache update matches id and space id, like the lookup above.
        allAlumnos = allAlumnos.map {
            if (it.id == alumno.id && it.espacioId == alumno.espacioId) it.copy(definitiva = definitiva) else it
        }
        refrescarGrupoActivo()
        setFeedback("Nota final guardada.", false)
        return true
    }

    /**
     * Creates or edits a graded evaluation for the active group; true means the change was applied
     * locally.
     */
    fun guardarEvaluativo(
        id: String?,
        titulo: String,
        fecha: String,
        periodo: String,
        notas: Map<String, Double?>
    ): Boolean {
        if (!puedeCargarNotas(_dashboardState.value)) return false
        // Runs of whitespace collapse to one space and the title is cut to 80 characters.
        val tituloLimpio = titulo.trim().replace(Regex("\\s+"), " ").take(80)
        val periodoLimpio = limpiarPeriodo(periodo)
        if (tituloLimpio.isEmpty()) {
            setFeedback("Escribí el título del evaluativo.", true)
            return false
        }
        // The date must parse and must not come after fechaHoyClave(); the two keys are compared
        // as text.
        if (utcDesdeClave(fecha) == null || fecha > fechaHoyClave()) {
            setFeedback("Elegí una fecha válida (no puede ser posterior a hoy).", true)
            return false
        }
        if (periodoLimpio.isEmpty()) {
            setFeedback("Escribí a qué período lectivo corresponde (por ejemplo, 1° trimestre).", true)
            return false
        }
        // Every given grade must be within 1 to 10; null means no grade.
        if (notas.values.any { it != null && it !in 1.0..10.0 }) {
            setFeedback("Las notas van de 1 a 10.", true)
            return false
        }
        // A new evaluation gets an id derived from its date.
        val evaluacionId = id ?: nuevoIdEvaluativo(fecha)
        // Un par con nota nula quita la evaluación ya guardada de ese alumno.
        val cambios: List<Pair<AlumnoRecord, EvaluacionNota?>> = alumnosDelCursoActivo().mapNotNull { alumno ->
            val nota = notas[alumno.id]
            // A grade sets the evaluation, no grade removes an existing one, and a student with
            // neither is left out.
            when {
                nota != null ->
                    alumno to EvaluacionNota(tituloLimpio, fecha, periodoLimpio, redondearNota(nota))
                alumno.evaluaciones.containsKey(evaluacionId) -> alumno to null
                else -> null
            }
        }
        // Only additions count, so a save that would only remove grades is rejected.
        val conNota = cambios.count { it.second != null }
        if (conNota == 0) {
            setFeedback(
                if (id == null) "Ingresá la nota de al menos un alumno."
                else "Para quitar todas las notas, eliminá el evaluativo.",
                true
            )
            return false
        }
        // Returns before the remote save ends; on failure aplicarEvaluaciones restores the
        // previous grades and no success message appears.
        aplicarEvaluaciones(evaluacionId, cambios) { exito ->
            if (exito) {
                setFeedback("Evaluativo \"$tituloLimpio\" guardado ($conNota notas).", false)
            }
        }
        return true
    }

    /**
     * Elimina un evaluativo del grupo activo: le quita la nota a todos los alumnos que la
     * tengan. Solo actúa si el usuario tiene permiso de carga de notas.
     */
    fun eliminarEvaluativo(id: String) {
        // Removes an evaluation from every student of the active group who has it.
        if (!puedeCargarNotas(_dashboardState.value)) return
        val alumnosConNota = alumnosDelCursoActivo().filter { it.evaluaciones.containsKey(id) }
        if (alumnosConNota.isEmpty()) return
        // The title in the message comes from the first student holding the grade.
        val titulo = alumnosConNota.first().evaluaciones[id]?.titulo ?: "el evaluativo"
        val cambios = alumnosConNota.map { it to null }
        aplicarEvaluaciones(id, cambios) { ok ->
            if (ok) setFeedback("Se eliminó \"$titulo\" con sus notas.", false)
            else setFeedback("No se pudo eliminar el evaluativo. Revisá tu conexión e intentá nuevamente.", true)
        }
    }

    /**
     * NÚCLEO del registro de notas. Cada cambio es un `alumno → EvaluacionNota?`
     * (null = eliminar esa nota). Aplica el cambio en la caché (optimista), y si la
     * operación remota falla, RESTAURA la caché a su estado previo de esos mismos
     * alumnos (por id) para que la UI no muestre un dato que no llegó a persistirse.
     */
    private fun aplicarEvaluaciones(
        evaluacionId: String,
        cambios: List<Pair<AlumnoRecord, EvaluacionNota?>>,
        alTerminar: (Boolean) -> Unit
    ) {
        // Changes keyed by student id; a null value means remove.
        val cambioPorId = cambios.associate { it.first.id to it.second }
        // Snapshot previo de SOLO los alumnos que vamos a tocar (para rollback fiel).
        val previaPorId = allAlumnos.filter { cambioPorId.containsKey(it.id) }
            .associate { it.id to it.evaluaciones }

        // Cache optimista.
        allAlumnos = allAlumnos.map { a ->
            if (!cambioPorId.containsKey(a.id)) return@map a
            // A value adds or replaces the grade under evaluacionId; null removes that key.
            val mapa = cambioPorId[a.id]
                ?.let { a.evaluaciones + (evaluacionId to it) }
                ?: (a.evaluaciones - evaluacionId)
            a.copy(evaluaciones = mapa)
        }
        // The UI shows the change before the network call.
        refrescarGrupoActivo()

        // The uid at the start; the coroutine writes with it and detects an account change with
        // it.
        val ctx = _dashboardState.value.uid
        viewModelScope.launch {
            // One call stores all changes of this evaluation.
            val okRemoto = dataRepository.saveEvaluaciones(ctx, evaluacionId, cambios)
            if (_dashboardState.value.uid != ctx) return@launch   // sesión cambió → no tocar el estado nuevo
            if (!okRemoto) {
                // Rollback fiel: restauramos las evaluaciones previas de cada alumno afectado.
                allAlumnos = allAlumnos.map { a ->
                    val previa = previaPorId[a.id] ?: return@map a
                    // Each affected student gets back exactly the map saved before the change.
                    a.copy(evaluaciones = previa)
                }
                refrescarGrupoActivo()
            }
            // The callback runs only while the same account is signed in.
            alTerminar(okRemoto)
        }
    }

    /**
     * Genera el token de integridad del curso activo y lo registra como la planilla
     * oficial descargada, requerida para poder cargar la asistencia.
     */
    fun downloadOfficialCourseSheet() {
        // The token depends on the visible student list, which the search may have filtered.
        val s = _dashboardState.value
        val token = dataRepository.generateCourseIntegrityToken(s.activeInstitucion, s.activeCurso, s.activeMateria, s.alumnos)
        // Label "curso — materia" stored with the token.
        val autorId = s.activeCurso + " — " + s.activeMateria

        _dashboardState.update { it.copy(
            downloadedCourseToken = token,
            downloadedCourseLabel = autorId,
            feedbackMessage = "Planilla oficial del curso descargada (Código de Integridad: $token). Solo esta planilla podrá utilizarse para cargar la asistencia del curso.",
            isFeedbackError = false
        )}
    }

    /**
     * Carga la planilla oficial descargada para el curso activo y actualiza las asistencias.
     * Exige que la planilla posea el token correspondiente al curso que se está visualizando.
     */
    fun importCourseAttendanceSheet(providedToken: String, updatedPercentForAll: Int? = null) {
        val s = _dashboardState.value
        val expectedToken = dataRepository.generateCourseIntegrityToken(s.activeInstitucion, s.activeCurso, s.activeMateria, s.alumnos)

        // Import is blocked until a sheet was downloaded.
        if (s.downloadedCourseToken == null) {
            setFeedback("Carga bloqueada: Primero debes descargar la planilla oficial con los datos del curso actual antes de poder cargar asistencias.", true)
            return
        }

        // The typed token is trimmed and uppercased before comparing.
        val cleanInputToken = providedToken.trim().uppercase()
        // Both the provided and the downloaded token must equal one computed now, so any roster
        // change since the download blocks the import.
        if (cleanInputToken != expectedToken || s.downloadedCourseToken != expectedToken) {
            setFeedback("La planilla seleccionada no coincide con los datos actuales del curso (${s.activeCurso} — ${s.activeMateria}) o su nómina fue modificada.", true)
            return
        }

        // Actualizamos a todos los alumnos con un updated asistencia y marcando presencia normal "P"
        val newUpdates = s.alumnos.map { a ->
            a.copy(
                asisMat = "P",
                asisTot = updatedPercentForAll?.coerceIn(0, 100) ?: a.asisTot
            )
        }

        // Updated records keyed by id, to patch the cache.
        val updatesById = newUpdates.associateBy { it.id }
        allAlumnos = allAlumnos.map { updatesById[it.id] ?: it }

        // The visible list becomes the updated list and stats are recomputed from it.
        _dashboardState.update { it.copy(
            alumnos = newUpdates,
            courseStats = recalcStats(newUpdates),
            feedbackMessage = "Se actualizó la asistencia de ${newUpdates.size} alumnos desde la planilla del curso.",
            isFeedbackError = false
        )}

        viewModelScope.launch {
            // Calls a four-argument function of the same name to store the updates.
            importCourseAttendanceSheet(newUpdates, updatedPercentForAll, this@MainScreenViewModel, s)
        }
    }

    // ── Gestión de Instituciones ───────────────────────────────────────────────

    /**
     * Crea una escuela nueva, la agrega a la caché y la selecciona como activa, y la
     * persiste para el usuario actual.
     */
    fun addInstitucion(nombre: String, nivel: String) {
        // Names are stored uppercased; a blank name does nothing.
        val nombreInst = nombre.trim().uppercase()
        if (nombreInst.isEmpty()) return
        // An empty level becomes "Secundario - Común".
        val nivelInst = nivel.trim().ifEmpty { "Secundario - Común" }
        // The id is a slug of the name plus the current millis.
        val inst = InstitucionRecord(
            id = "inst-${DefaultDataRepository.makeSlug(nombreInst)}-${System.currentTimeMillis()}",
            nombre = nombreInst,
            nivel = nivelInst
        )
        val currentProfile = _dashboardState.value
        val uid = currentProfile.uid

        // Caché optimista
        val baseInsts = if (allInstituciones.isEmpty()) _dashboardState.value.instituciones else allInstituciones
        // While the cache is still empty it is seeded from the state, so institutions known only
        // to the state are kept.
        allInstituciones = baseInsts + inst

        // Actualizar UI instantáneamente mostrando la nueva escuela
        _dashboardState.update { state ->
            val allInsts = dedupeInstituciones(allInstituciones)
            // The new institution becomes active by its "nivel - nombre" label and the cascade
            // refills turnos, divisions and subjects.
            applyCascadeAndFilter(state.copy(
                instituciones = allInsts,
                activeInstitucion = "${inst.nivel} - ${inst.nombre}"
            ))
        }

        // Persistencia remota
        viewModelScope.launch {
            // Stored in the background; the result is not checked.
            dataRepository.saveInstitucion(uid, inst)
        }
    }

    /** Cambia la escuela activa y vuelve a aplicar la cascada de filtros. */
    fun selectInstitucion(inst: InstitucionRecord) {
        // Selects by label; the cascade keeps or resets turno, division and subject.
        _dashboardState.update { applyCascadeAndFilter(it.copy(
            activeInstitucion = "${inst.nivel} - ${inst.nombre}"
        )) }
    }

    // ---- Selectores en cascada ----

    /** Busca o crea un turno en la institución activa; si no existía, lo guarda en el repositorio.
     *  Luego aplica la cascada desde el turno seleccionado. */
    fun selectOrAddTurno(turno: String) {
        // Selects a turno in the active institution, creating and storing it when missing;
        // students cannot create.
        val v = turno.trim()
        if (v.isEmpty()) return
        val snapshot = _dashboardState.value
        if (snapshot.isAlumnoReadOnly) return
        val inst = snapshot.activeInstitucion

        var creado: TurnoRecord? = null
        // Matching ignores case, so an existing "Tarde" serves for "tarde".
        val existente = allTurnos.firstOrNull { belongsToInstitution(it.institucion, inst, snapshot.instituciones) && it.nombre.equals(v, true) }
        if (existente == null) {
            // The id is "turno-", the name slug and the current millis.
            val nuevo = TurnoRecord(
                id = "turno-${DefaultDataRepository.makeSlug(v)}-${System.currentTimeMillis()}",
                nombre = v,
                institucion = inst
            )
            allTurnos.add(nuevo)
            creado = nuevo
        }
        _dashboardState.update {
            // The existing spelling wins, and the course label becomes "<division> - Turno
            // <turno>".
            val nombreFinal = existente?.nombre ?: v
            applyCascadeFromTurno(
                it.copy(activeTurno = nombreFinal, activeCurso = "${it.activeDivision} - Turno $nombreFinal")
            )
        }
        // Only a newly created turno is stored.
        if (creado != null) viewModelScope.launch { dataRepository.saveTurno(snapshot.uid, creado) }
    }

    /** Busca o crea una división (grado/curso) bajo la ruta institución + turno activos. */
    fun selectOrAddDivision(division: String) {
        // Same steps as selectOrAddTurno one level down: matched within the active institution and
        // turno.
        val v = division.trim()
        if (v.isEmpty()) return
        val snapshot = _dashboardState.value
        if (snapshot.isAlumnoReadOnly) return
        val inst = snapshot.activeInstitucion
        val turno = snapshot.activeTurno

        var creado: DivisionRecord? = null
        val existente = allDivisiones.firstOrNull { belongsToTurno(it.institucion, it.turno, null, inst, turno, snapshot.instituciones) && it.nombre.equals(v, true) }
        if (existente == null) {
            // Context slug of institution and turno cut to 28 characters, "ctx" when empty.
            val ctxSlug = DefaultDataRepository.makeSlug("$inst-$turno").take(28).ifEmpty { "ctx" }
            val nueva = DivisionRecord(
                id = "div-$ctxSlug-${DefaultDataRepository.makeSlug(v)}-${System.currentTimeMillis()}",
                nombre = v,
                institucion = inst,
                turno = turno
            )
            allDivisiones.add(nueva)
            creado = nueva
        }
        // The cascade from the division refreshes subjects and the student group.
        _dashboardState.update {
            applyCascadeFromDivision(
                it.copy(activeDivision = existente?.nombre ?: v, activeCurso = "${existente?.nombre ?: v} - Turno ${it.activeTurno}")
            )
        }
        // Only a newly created division is stored.
        if (creado != null) viewModelScope.launch { dataRepository.saveDivision(snapshot.uid, creado) }
    }

    /** Renombra un grado/curso y actualiza las divisiones, asignaturas y alumnos que dependen de él. */
    fun renameDivision(oldName: String, rawNewName: String) {
        // Renames a division and moves the cached divisions, subjects and students that use it;
        // the changed records are stored afterwards.
        val newName = rawNewName.trim()
        if (newName.isEmpty()) {
            setFeedback("El nombre del grado/curso no puede estar vacío.", isError = true)
            return
        }
        // An identical name changes nothing; a change of case alone goes through.
        if (newName == oldName) return

        val snapshot = _dashboardState.value
        // The new name may not match, ignoring case, any other division in the list.
        if (snapshot.divisiones.any { !it.equals(oldName, true) && it.equals(newName, true) }) {
            setFeedback("Ya existe un grado/curso llamado \"$newName\".", isError = true)
            return
        }

        val inst = snapshot.activeInstitucion
        val turno = snapshot.activeTurno
        // Uppercased forms for comparing students' division field and course label.
        val oldNorm = oldName.trim().uppercase()
        val oldCursoNorm = "$oldName - Turno $turno".trim().uppercase()
        val newCurso = "$newName - Turno $turno"

        val divisionesPendientes = mutableListOf<DivisionRecord>()
        // Matching divisions are replaced in place; a blank turno or institution is filled from
        // the active ones.
        allDivisiones.indices.forEach { i ->
            val d = allDivisiones[i]
            val instOk = belongsToTurno(d.institucion, d.turno, null, inst, turno, snapshot.instituciones)
            if (instOk && d.nombre.equals(oldName, true)) {
                val copia = d.copy(nombre = newName, turno = d.turno.ifEmpty { turno }, institucion = d.institucion.ifEmpty { inst })
                allDivisiones[i] = copia
                divisionesPendientes.add(copia)
            }
        }

        val asignaturasPendientes = mutableListOf<AsignaturaRecord>()
        // Subjects of the old division in this institution and turno move to the new name.
        allAsignaturas = allAsignaturas.map { am ->
            val instOk = belongsToDivision(am.institucion, am.turno, am.division, null, inst, turno, oldName, snapshot.instituciones)
            if (instOk) {
                am.copy(division = newName, institucion = am.institucion.ifEmpty { inst }, turno = am.turno.ifEmpty { turno }).also {
                    asignaturasPendientes.add(it)
                }
            } else am
        }.toMutableList()

        val alumnosPendientes = mutableListOf<AlumnoRecord>()
        // A student matches by turno field or, when blank, "TURNO <turno>" in the course label,
        // and by division field or, when blank, the exact old course label. Renaming "3ero" to
        // "3A" turns a student with no division and course "3ero - Turno Tarde" into division
        // "3A", course "3A - Turno Tarde".
        allAlumnos = allAlumnos.map { al ->
            val instOk = belongsToInstitution(al.institucion, inst, snapshot.instituciones)
            val alTurno = al.turno.trim().uppercase()
            val alCurso = al.curso.trim().uppercase()
            val turnoOk = if (alTurno.isNotEmpty()) alTurno == turno.trim().uppercase() else alCurso.contains("TURNO ${turno.trim().uppercase()}")
            val alDivision = al.division.trim().uppercase()
            val divOk = if (alDivision.isNotEmpty()) alDivision == oldNorm else alCurso == oldCursoNorm
            if (instOk && turnoOk && divOk) {
                al.copy(
                    division = newName,
                    curso = newCurso,
                    institucion = al.institucion.ifEmpty { inst },
                    turno = al.turno.ifEmpty { turno }
                ).also { alumnosPendientes.add(it) }
            } else al
        }

        // The names list, the active division and the course label change together, then the group
        // is refiltered.
        _dashboardState.update { current ->
            val nuevasDivisiones = current.divisiones.map { if (it.equals(oldName, true)) newName else it }
            val nuevaActiva = if (current.activeDivision.equals(oldName, true)) newName else current.activeDivision
            val nuevoCursoActivo = if (current.activeDivision.equals(oldName, true)) newCurso else current.activeCurso

            withFilteredGroup(
                current.copy(
                    divisiones = nuevasDivisiones,
                    activeDivision = nuevaActiva,
                    activeCurso = nuevoCursoActivo,
                    feedbackMessage = "Grado/curso \"$oldName\" renombrado a \"$newName\" (${alumnosPendientes.size} alumnos conservados)."
                )
            )
        }

        viewModelScope.launch {
            // All changed records are stored after the state update.
            saveRenamedDivisionRecords(divisionesPendientes, asignaturasPendientes, alumnosPendientes, snapshot)
        }
    }

    // ── SELECCIÓN DE ASIGNATURA / GRUPO ─────────────────────────────────────
    // Click → actualiza dashboard + recupera/crea la asignatura asociada.
    // Si la asignatura ya existe → selecciona sin guardar duplicados.
    // Si la asignatura es nueva → crea el registro y lo guarda en el repositorio.
    fun selectOrAddAsignatura(asignatura: String) {

        // Selects a subject in the active course, creating its record when missing.
        val materiaNorm = asignatura.trim().uppercase()
        if (materiaNorm.isBlank()) return

        val state = _dashboardState.value

        // ── GUARDIÁN: modo alumno (solo lectura) → solo selecciona una materia existente ──
        if (state.isAlumnoReadOnly) {
            // A student only selects a subject already in the list, keeping the list's spelling.
            val found = state.asignaturas
                .firstOrNull { it.equals(materiaNorm, ignoreCase = true) } ?: return
            _dashboardState.update {
                withFilteredGroup(it.copy(
                    activeMateria = found,
                ))
            }
            return
        }

        // 1️⃣ Buscar si ya existe una asignatura con ese nombre para el contexto activo
        val currentInst = state.activeInstitucion
        val currentTurno = state.activeTurno
        val currentDiv = state.activeDivision

        // An existing record for the active institution, turno and division, preferring one with a
        // space id.
        val existingAsig = asignaturaActiva(state, materiaNorm)

        var newRecord: AsignaturaRecord? = null
        if (existingAsig == null) {
            // Recuperar alumnos vinculados si ya existen
            val vinculados = alumnosDelGrupo(currentInst, currentTurno, currentDiv, materiaNorm, state.instituciones)

            // When students of the group exist, the record is rebuilt with the first student's
            // space id; otherwise a new record gets a slug and millis id.
            val added = if (vinculados.isNotEmpty()) {
                asignaturaRecuperada(state, materiaNorm, vinculados)
            } else {
                AsignaturaRecord(
                    id = "asig-${DefaultDataRepository.makeSlug(materiaNorm)}-${System.currentTimeMillis()}",
                    nombre = materiaNorm,
                    institucion = currentInst,
                    turno = currentTurno,
                    division = currentDiv
                )
            }
            // The new record is cached before the state update, so the cascade sees it.
            allAsignaturas.add(added)
            newRecord = added
        }

        // The name is appended to the list if the cascade does not contain it yet.
        _dashboardState.update {
            val updatedFiltered = filteredAsignaturasFor(it).let { list ->
                if (list.any { a -> a.equals(materiaNorm, ignoreCase = true) }) list else list + materiaNorm
            }
            withFilteredGroup(
                it.copy(
                    activeMateria = existingAsig?.nombre ?: materiaNorm,
                    asignaturas = updatedFiltered
                )
            )
        }

        // Only a newly created record is stored.
        newRecord?.let { rec ->
            viewModelScope.launch { dataRepository.saveAsignatura(state.uid, rec) }
        }
    }

    // ── REFRESH desde Firestore ──────────────────────────────────────────────
    // Purga alumnos de prueba heredados y recarga jerarquía, alumnos y estadísticas.
    private fun refreshFromFirestore(uid: String) {
        // Purges old test students, then fetches hierarchy, students and stats one after another.
        viewModelScope.launch {
            dataRepository.purgeLegacyDummyStudents(uid)
            val hData   = dataRepository.fetchHierarchyData(uid)
            val freshStudents = dataRepository.fetchStudentsWithPipeline(uid)
            val stats   = dataRepository.fetchCourseStatsWithPipeline(uid)

            // Results for another account, or for a student, are dropped.
            if (_dashboardState.value.uid == uid && !_dashboardState.value.isAlumnoReadOnly) {
                // Conservar los registros locales que tienen espacioId
                allTurnos       = (hData.turnos      + allTurnos.filter      { it.espacioId != null }).toMutableList()
                // Fresh personal records replace the old ones, while records from shared spaces,
                // which have a space id, are kept.
                allDivisiones   = (hData.divisiones  + allDivisiones.filter  { it.espacioId != null }).toMutableList()
                allAsignaturas  = (hData.asignaturas + allAsignaturas.filter { it.espacioId != null }).toMutableList()
                val keptStudents = allAlumnos.filter { it.espacioId != null }
                // Fresh and shared students are merged and sorted by surname.
                allAlumnos = sortAlumnosByApellido(freshStudents + keptStudents)

                // Instituciones desde los datos de jerarquía
                if (hData.instituciones.isNotEmpty()) {
                    // Institutions are replaced only when the server returned some.
                    allInstituciones = hData.instituciones + allInstituciones.filter      { it.espacioId != null }
                }

                // With no institutions in the cache, the state's list stays as fallback.
                _dashboardState.update { state ->
                    // Sin instituciones cargadas preservamos lo del state como default
                    val effectiveInst = if (allInstituciones.isNotEmpty()) {
                        dedupeInstituciones(allInstituciones)
                    } else {
                        state.instituciones
                    }

                    // With no institution selected, the first one becomes active.
                    val resolvedInst = if (effectiveInst.isNotEmpty() && state.activeInstitucion.equals("Sin instituci\u00f3n seleccionada", ignoreCase = true)) {
                        val top = effectiveInst.first()
                        "${top.nivel} - ${top.nombre}"
                    } else {
                        state.activeInstitucion
                    }

                    // Runs the whole cascade with the chosen institution.
                    val cascaded = applyCascadeAndFilter(state.copy(
                        instituciones              = effectiveInst,
                        activeInstitucion          = resolvedInst
                    ))

                    // ── Stats con los contadores de los alumnos ya filtrados ──
                    val liveStats = stats.copy(
                        totalAlumnos = cascaded.alumnos.size,
                        alumnosConDni = cascaded.alumnos.count { it.dni != "S/D" },
                        alumnosSinDni = cascaded.alumnos.count { it.dni == "S/D" }
                    )

                    // Server stats are kept, but the three student counts come from the filtered
                    // group.
                    cascaded.copy(courseStats = liveStats)
                }

                // Iniciar la sincronización compartida si el usuario autenticado coincide
                val authUser = auth?.currentUser?.uid
                // Shared sync starts only when the Firebase user matches, which leaves out a demo
                // session with the local id.
                if (authUser == uid) {
                    startSharedSync(uid)
                }
            }
        }
    }

    /**
     * Label used as the key of an institution everywhere: "nivel - nombre".
     */
    private fun instLabelOf(inst: InstitucionRecord): String = "${inst.nivel} - ${inst.nombre}"

    // Una institución por etiqueta "nivel - nombre" (sin distinguir mayúsculas),
    // priorizando las que tienen espacioId
    private fun dedupeInstituciones(list: List<InstitucionRecord>): List<InstitucionRecord> =
        list.sortedBy { it.espacioId == null }
            .distinctBy { instLabelOf(it).trim().uppercase() }

    /**
     * Space id of the active subject, or null when the subject is personal or has no record.
     */
    private fun activeGroupEspacio(state: XqDashboardState): String? =
        asignaturaActiva(state)?.espacioId

    // Asignatura del contexto activo con ese nombre; prefiere la que tiene espacioId
    private fun asignaturaActiva(state: XqDashboardState, materia: String = state.activeMateria): AsignaturaRecord? =
        allAsignaturas
            .filter {
                // Among the matches, minByOrNull keeps the first one with a space id, otherwise
                // the first match.
                it.nombre.equals(materia, ignoreCase = true) &&
                    belongsToDivision(
                        it.institucion, it.turno, it.division, null,
                        state.activeInstitucion, state.activeTurno, state.activeDivision, state.instituciones
                    )
            }
            .minByOrNull { if (it.espacioId == null) 1 else 0 }

    /**
     * Arma la asignatura recuperada del curso activo; el espacio es el del
     * primer alumno que tenga uno.
     */
    private fun asignaturaRecuperada(
        state: XqDashboardState,
        materia: String,
        alumnos: List<AlumnoRecord>
    ): AsignaturaRecord {
        // A deterministic id from the active course and the subject.
        val idPizarra = idAsignaturaRecuperada(
            institucion = state.activeInstitucion,
            turno = state.activeTurno,
            division = state.activeDivision,
            materia = materia
        )
        // Without any student in a space, the rebuilt record has no space id.
        return AsignaturaRecord(
            id = idPizarra,
            nombre = materia,
            institucion = state.activeInstitucion,
            turno = state.activeTurno,
            division = state.activeDivision,
            espacioId = alumnos.firstOrNull { it.espacioId != null }?.espacioId
        )
    }

    /**
     * Uid, name and email of the signed-in user as the sender of a share.
     */
    private fun currentShareUser(): ShareUser = _dashboardState.value.let {
        ShareUser(it.uid, it.docenteNombre, it.docenteEmail)
    }

    /**
     * Escucha los avisos del usuario en tiempo real, reemplazando la
     * escucha anterior.
     */
    private fun startNotificaciones(uid: String, onChange: (List<NotificacionRecord>) -> Unit = {}) {
        // Replaces the previous collector; the callback runs before each new list is written to
        // the state, and flow errors end the collection silently.
        notificacionesJob?.cancel()
        notificacionesJob = viewModelScope.launch {
            sharingRepository.observeNotificaciones(uid)
                .catch { /* los errores del flujo se ignoran */ }
                .collect { notificaciones ->
                    onChange(notificaciones)
                    _dashboardState.update {
                        it.copy(
                            notificaciones = notificaciones,
                        )
                    }
                }
        }
    }

    /**
     * Teacher sync: notifications, spaces, direct messages and own documents; stopSharedSync first
     * removes every earlier listener.
     */
    private fun startSharedSync(uid: String) {
        stopSharedSync()
        // Null until the first emission, so the initial snapshot is not taken as news.
        var avisosConocidos: Set<String>? = null
        startNotificaciones(uid) { notificaciones ->
            val anteriores = avisosConocidos
            // The known ids are refreshed on every emission, news or not.
            avisosConocidos = notificaciones.map { it.id }.toSet()
            val currentState = _dashboardState.value
            // Without loaded spreadsheet links there is nothing to refresh.
            val pizarraPlanillaId =
                currentState.vinculosPlanilla?.pizarraId ?: return@startNotificaciones
            // Only an unseen notification of a new student on the spreadsheet's board, while the
            // students section is open, reloads the links.
            if (anteriores != null &&
                currentState.activeSection == DashboardSection.ALUMNOS &&
                    notificaciones.any {
                    it.id !in anteriores &&
                        it.esAltaAlumnoPizarra &&
                        it.pizarraId == pizarraPlanillaId
                }
            ) {
                // Recarga los vínculos ante un alta nueva en esta pizarra.
                cargarVinculosPlanilla(refrescarAlumnos = true)
            }
        }
        // Each emitted list of spaces goes to onEspaciosChanged; flow errors are swallowed.
        espaciosJob = viewModelScope.launch {
            sharingRepository.observeEspacios(uid)
                .catch { /* los errores del flujo se ignoran */ }
                .collect { espacios ->
                    // Subscribes every space in the list and drops the ones that left it.
                    onEspaciosChanged(uid, espacios)
                }
        }
        startDirectMessagesListener(uid)
        startDocumentosListener()
    }

    /**
     * Student sync: notification preferences, background work, notifications, boards and direct
     * messages.
     */
    private fun startAlumnoSync(uid: String) {
        stopSharedSync()
        // Una elección guardada de activar vuelve a aplicarse; sin elección
        // guardada, se guarda la activación vigente.
        val savedChoice = appContext?.let {
            // The saved choice is true, false or null when none was saved; without a context it is
            // null.
            FcmCourseManager.studentNotificationsChoice(it, uid)
        }
        appContext?.let {
            // A saved "on" is applied again; with no saved choice but notifications already on,
            // that is saved as the choice.
            when {
                savedChoice == true ->
                    FcmCourseManager.setStudentNotificationsEnabled(it, uid, true)
                savedChoice == null &&
                        FcmCourseManager.studentNotificationsEnabled(it, uid) ->
                    FcmCourseManager.saveStudentNotificationsChoice(it, uid, true)
            }
        }
        // Read after the step above, so it reflects a re-enabled choice.
        val savedNotificationChoice = appContext
            ?.let { FcmCourseManager.studentNotificationsEnabled(it, uid) }
            ?: false
        // The offer shows only with a context, no saved choice and notifications off.
        _dashboardState.update {
            it.copy(
                avisosAlumnoActivos = savedNotificationChoice,
                // Sin elección guardada ni notificaciones activas, se pregunta al alumno.
                ofrecerAvisosAlumno = appContext != null && savedChoice == null &&
                        !savedNotificationChoice
            )
        }
        // Tarea en segundo plano con el contexto de la aplicación.
        appContext?.let { applicationContext ->
            viewModelScope.launch {
                // Background sync work runs with the application context.
                PreferencesSnapshotSync.alumnoSyncWork(applicationContext)
            }
        }
        // Same first-snapshot rule as in the teacher's sync.
        var avisosConocidos: Set<String>? = null
        startNotificaciones(uid) { notificaciones ->
            val anteriores = avisosConocidos
            avisosConocidos = notificaciones.map { it.id }.toSet()
            val currentState = _dashboardState.value
            // Without an open board nothing is reloaded.
            val pizarraCurso =
                currentState.pizarraCurso ?: return@startNotificaciones
            // An unseen notification for the open board reloads it.
            if (anteriores != null &&
                    notificaciones.any {
                        it.pizarraId == pizarraCurso.pizarraId && it.id !in anteriores
                    }
            ) {
                // Recarga la pizarra abierta ante un aviso nuevo de ella.
                loadPizarra(pizarraCurso)
            }
        }
        observePizarrasAlumno(uid)
        startDirectMessagesListener(uid)
    }

    /**
     * Listens to the student's boards subcollection and keeps list, loading flag and error in the
     * state.
     */
    private fun observePizarrasAlumno(uid: String) {
        // Any earlier listener is removed first.
        pizarrasAlumnoListener?.remove()
        // Marks the list as loading until the first snapshot.
        _dashboardState.update {
            it.copy(
                pizarrasAlumnoCargadas = false,
                pizarrasAlumnoError = null
            )
        }
        pizarrasAlumnoListener = FirebaseFirestore.getInstance("default")
            .collection("usuarios").document(uid)
            .collection("pizarras")
            .addSnapshotListener { snapshot, error ->
                val stateBeforeUpdate = _dashboardState.value
                // Snapshots for another account, or arriving during sign-out, are ignored.
                if (stateBeforeUpdate.uid != uid || stateBeforeUpdate.isSigningOut) return@addSnapshotListener
                // A failed snapshot ends the loading state with an error and keeps the previous
                // list.
                if (error != null || snapshot == null) {
                    _dashboardState.update {
                        // Se marca la carga como terminada con un mensaje de error.
                        it.copy(
                            pizarrasAlumnoCargadas = true,
                            pizarrasAlumnoError = "No se pudieron cargar tus pizarras."
                        )
                    }
                    return@addSnapshotListener
                }
                // Missing fields get defaults; the board id is the document id, and the list is
                // sorted by teacher name, then course label.
                val pizarras = snapshot.documents.map { doc ->
                    PizarraAlumno(
                        id = doc.id,
                        docenteNombre = doc.getString("docenteNombre") ?: "Docente",
                        curso = CursoDestinoOption(
                            institucion = doc.getString("institucion") ?: "",
                            turno = doc.getString("turno") ?: "",
                            division = doc.getString("division") ?: "",
                            pizarraId = doc.id
                        ),
                        docenteUid = doc.getString("docenteUid").orEmpty(),
                        puedeEscribir = doc.getBoolean("puedeEscribir") == true
                    )
                }.sortedWith(compareBy({ it.docenteNombre }, { it.curso.label }))
                _dashboardState.update {
                    it.copy(
                        pizarrasAlumno = pizarras,
                        pizarrasAlumnoCargadas = true,
                        pizarrasAlumnoError = null
                    )
                }

                // Si la pizarra abierta ya no está entre las del alumno,
                // vuelve al listado.
                val abierta = stateBeforeUpdate.pizarraCurso?.pizarraId
                // A board the student no longer belongs to is closed.
                if (abierta != null && pizarras.none { it.id == abierta }) {
                    volverAMisPizarras()
                }

                // With notices on, push topics are synced on the first load and whenever the list
                // differs from the state before this snapshot.
                if (stateBeforeUpdate.avisosAlumnoActivos &&
                    (
                        !stateBeforeUpdate.pizarrasAlumnoCargadas ||
                            stateBeforeUpdate.pizarrasAlumno != pizarras
                        )
                ) {
                    syncAvisosAlumno(uid, pizarras.map { it.id }, subscribe = true, reportError = false)
                }
            }
    }

    /** Reintento explícito sin volver a cerrar/abrir cuenta ni recargar la app. */
    fun reintentarPizarrasAlumno() {
        // Only students have a boards listener to restart.
        val state = _dashboardState.value
        if (state.isAlumnoReadOnly) {
            observePizarrasAlumno(state.uid)
        }
    }

    /** Curso de la planilla activa, sin pizarra asociada. */
    internal fun cursoDeLaPlanilla(state: XqDashboardState): CursoDestinoOption {
        // The spreadsheet's course from the active institution, turno and division, with no board
        // id.
        return CursoDestinoOption(
            institucion = state.activeInstitucion,
            turno = state.activeTurno,
            division = state.activeDivision
        )
    }

    /**
     * Loads pending and confirmed links between spreadsheet rows and student accounts for the
     * active course.
     */
    fun cargarVinculosPlanilla(refrescarAlumnos: Boolean) {
        val state = _dashboardState.value
        val currentUser = getAuth()?.currentUser?.uid
        // Only for the signed-in teacher and not during sign-out.
        if (currentUser != state.uid || state.isAlumnoReadOnly || state.isSigningOut) return
        // Only in the students section and while no row is being resolved.
        if (state.activeSection != DashboardSection.ALUMNOS || state.vinculandoAlumno != null) return

        val curso = cursoDeLaPlanilla(state)
        // A previous load is cancelled.
        vinculosPlanillaJob?.cancel()
        // The old result stays visible while loading only if it is for the same course.
        _dashboardState.update { dashboard ->
            dashboard.copy(
                vinculosPlanilla = if (dashboard.vinculosPlanilla?.curso == curso) {
                    dashboard.vinculosPlanilla
                } else {
                    null
                },
                cargandoVinculosPlanilla = true,
                errorVinculosPlanilla = null
            )
        }

        // The load runs in a function of the same name taking the course and the state captured
        // above.
        vinculosPlanillaJob = viewModelScope.launch {
            cargarVinculosPlanilla(curso, refrescarAlumnos, state)
        }
    }

    /**
     * Links a pending row to its student account.
     */
    fun vincularAlumnoPlanilla(fila: VinculoAlumnoPlanilla) {
        resolverCoincidencia(
            fila = fila,
            mensajeError = "No se pudo vincular la cuenta del alumno."
        ) { pizarraId ->
            vincularAlumnoPlanilla(pizarraId, fila)
        }
    }

    /**
     * Unlinks a row; only rows in state "vinculado" qualify.
     */
    fun desvincularAlumnoPlanilla(fila: VinculoAlumnoPlanilla) {
        resolverCoincidencia(
            fila = fila,
            mensajeError = "No se pudo desvincular la cuenta.",
            estado = "vinculado"
        ) { pizarraId ->
            desvincularAlumnoPlanilla(pizarraId, fila)
        }
    }

    /**
     * Dismisses a suggested match of a pending row.
     */
    fun descartarCoincidenciaPlanilla(fila: VinculoAlumnoPlanilla) {
        resolverCoincidencia(
            fila = fila,
            mensajeError = "No se pudo guardar."
        ) { pizarraId ->
            descartarCoincidenciaPlanilla(pizarraId, fila)
        }
    }

    /**
     * Shared guard and launch for the three row actions; by default a row must be "pendiente".
     */
    private fun resolverCoincidencia(
        fila: VinculoAlumnoPlanilla,
        mensajeError: String,
        estado: String = "pendiente",
        accion: suspend (pizarraId: String) -> String
    ) {
        val state = _dashboardState.value
        // Needs loaded links with a board id.
        val vinculos = state.vinculosPlanilla ?: return
        val pizarraId = vinculos.pizarraId ?: return
        // The row must still be in the current course's list with the expected state, and no other
        // row may be in progress.
        if (
            state.isAlumnoReadOnly ||
            state.isSigningOut ||
            state.vinculandoAlumno != null ||
            vinculos.curso != cursoDeLaPlanilla(state) ||
            fila.estado != estado ||
            !vinculos.filas.contains(fila)
        ) return

        // A running reload is cancelled so it cannot overwrite the row in progress.
        vinculosPlanillaJob?.cancel()
        // vinculandoAlumno marks the row in progress and blocks other actions and reloads.
        _dashboardState.update {
            it.copy(
                cargandoVinculosPlanilla = false,
                vinculandoAlumno = fila
            )
        }

        viewModelScope.launch {
            resolverCoincidenciaBody(accion, pizarraId, state, mensajeError)
        }
    }

    /**
     * A student joins a board by code; a registered DNI is required first.
     */
    fun unirseAPizarra(codigo: String, onSuccess: () -> Unit) {
        val state = _dashboardState.value
        // Only students, not during sign-out and not during another membership change.
        if (!state.isAlumnoReadOnly || state.isSigningOut || state.actualizandoMembresia) return
        if (!state.datosPerfil.dniAlumnoRegistrado) {
            setFeedback("Cargá tu DNI en Mi cuenta para unirte a la pizarra.", isError = true)
            return
        }

        // The flag blocks a second join or leave until the body clears it.
        _dashboardState.update {
            it.copy(
                actualizandoMembresia = true
            )
        }

        viewModelScope.launch {
            unirseAPizarra(codigo, state, onSuccess)
        }
    }

    /**
     * A student leaves a board, under the same flag as joining.
     */
    fun salirDePizarra(pizarra: PizarraAlumno) {
        val state = _dashboardState.value
        if (!state.isAlumnoReadOnly || state.isSigningOut || state.actualizandoMembresia) return

        _dashboardState.update {
            it.copy(
                actualizandoMembresia = true
            )
        }

        viewModelScope.launch {
            salirDePizarra(pizarra, state)
        }
    }

    /**
     * Opens a student's board and, for tabs 1 and 2, the documents section.
     */
    fun abrirPizarraAlumno(pizarra: PizarraAlumno, tab: Int = 0) {
        loadPizarra(pizarra.curso)
        // Tab 1 is the board's TPs and tab 2 its documents: both live in the documents section.
        if (tab == 1 || tab == 2) {
            // Tab 1 selects the TPs tab (1) and tab 2 the documents tab (0) of that section; tab 0
            // stays on the board.
            setDocumentosTab(if (tab == 1) 1 else 0)
            selectSection(DashboardSection.DOCUMENTOS)
        }
    }

    /**
     * Reloads the open board for a student unless a load is already running.
     */
    fun refrescarPizarraAlumno() {
        val state = _dashboardState.value
        if (!state.isAlumnoReadOnly || state.isLoadingPizarra) return
        state.pizarraCurso?.let { loadPizarra(it) }
    }

    /**
     * Closes the open board: stops its loaders and clears posts, loading flag and error.
     */
    fun volverAMisPizarras() {
        pizarraJob?.cancel()
        ownSubmissionsJob?.cancel()
        _dashboardState.update {
            it.copy(
                pizarraCurso = null,
                publicacionesPizarra = emptyList(),
                isLoadingPizarra = false,
                pizarraError = null,
            )
        }
    }

    /**
     * Switches the student's notices, saves the choice, hides the offer and syncs board topics
     * with errors shown.
     */
    fun toggleAvisosAlumno(activos: Boolean) {
        val state = _dashboardState.value
        val context = appContext ?: return
        if (!state.isAlumnoReadOnly || state.isSigningOut) return
        // The setting and the saved choice are both written before the sync starts.
        FcmCourseManager.setStudentNotificationsEnabled(context, state.uid, activos)
        FcmCourseManager.saveStudentNotificationsChoice(context, state.uid, activos)
        _dashboardState.update {
            it.copy(
                avisosAlumnoActivos = activos,
                ofrecerAvisosAlumno = false
            )
        }
        syncAvisosAlumno(
            uid = state.uid,
            ids = state.pizarrasAlumno.map { it.id },
            subscribe = activos,
            reportError = true
        )
    }

    /**
     * Saves "off" as the choice so the offer is not shown again, leaving the current setting as it
     * is.
     */
    fun rechazarAvisosAlumno() {
        val state = _dashboardState.value
        if (!state.isAlumnoReadOnly) return
        appContext?.let { FcmCourseManager.saveStudentNotificationsChoice(it, state.uid, false) }
        _dashboardState.update {
            it.copy(
                ofrecerAvisosAlumno = false
            )
        }
    }

    /**
     * Quietly resubscribes the student's boards; only with boards loaded, notices on, no sign-out
     * and no sync running.
     */
    fun refrescarAvisosAlumno() {
        val state = _dashboardState.value
        if (!state.isAlumnoReadOnly || !state.pizarrasAlumnoCargadas || !state.avisosAlumnoActivos) return
        if (state.isSigningOut) return
        if (avisosAlumnoJob?.isActive == true) return
        syncAvisosAlumno(
            uid = state.uid,
            ids = state.pizarrasAlumno.map { it.id },
            subscribe = true,
            reportError = false
        )
    }

    // ── Sincronización de avisos del alumno ──────────────────────────────────
    // Sincroniza los tableros de avisos del alumno y (des)suscribe sus push;
    // una sincronización nueva cancela la anterior.
    private fun syncAvisosAlumno(
        uid: String,
        ids: List<String>,
        subscribe: Boolean,
        reportError: Boolean
    ) {
        // Without a context there is nothing to sync.
        val app = appContext ?: return
        // The previous sync is cancelled so the latest list wins.
        avisosAlumnoJob?.cancel()
        avisosAlumnoJob = viewModelScope.launch {
            // The busy flag is raised inside the coroutine.
            _dashboardState.update {
                it.copy(actualizandoAvisosAlumno = true)
            }
            try {
                // Subscribes or unsubscribes the topics of the given board ids.
                FcmCourseManager.syncStudentBoards(app, uid, ids, subscribe)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Solo se informa el error si fue pedido y el usuario sigue siendo el mismo.
                if (reportError && _dashboardState.value.uid == uid) {
                    setFeedback(error.message ?: "No se pudieron actualizar los avisos.", isError = true)
                }
            } finally {
                // The busy flag is cleared only for the same account.
                _dashboardState.update { current ->
                    if (current.uid == uid) current.copy(actualizandoAvisosAlumno = false) else current
                }
            }
        }
    }

    // ── Utilidad: suscribir múltiples queries a un único listener ────────────
    private fun listenMerged(
        queries: List<Query>,
        onChange: (List<DocumentSnapshot>) -> Unit
    ): ListenerRegistration {
        // One map of the latest documents by id per query.
        val latest = MutableList(queries.size) { emptyMap<String, DocumentSnapshot>() }
        val registrations = ArrayList<ListenerRegistration>(queries.size)
        queries.forEachIndexed { index, query ->
            registrations += query.addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) return@addSnapshotListener
                // A failed snapshot keeps that query's previous documents.
                latest[index] = snapshot.documents.associateBy { it.id }
                // Merging in query order means an id in two queries keeps its first position and
                // the later query's document.
                val merged = LinkedHashMap<String, DocumentSnapshot>()
                latest.forEach { merged.putAll(it) }
                // Any change on any query emits the full merged list.
                onChange(merged.values.toList())
            }
        }
        // The returned registration removes all underlying listeners at once.
        return ListenerRegistration { registrations.forEach { it.remove() } }
    }

    /**
     * Listens to the user's own documents and practical works, then loads colleagues' resources.
     */
    private fun startDocumentosListener() {
        documentosListener?.remove()
        trabajosPracticosListener?.remove()
        // A Firestore instance that fails to start means no listeners.
        val firestore = runCatching {
            FirebaseFirestore.getInstance("default")
        }.getOrNull() ?: return
        // Needs a signed-in user.
        val currentUid = getAuth()?.currentUser?.uid ?: return
        // Missing fields get defaults; a document without "publicado" counts as published, and a
        // missing publish time is 0.
        documentosListener = listenMerged(
            listOf(firestore.collection("documentosAsignaturas").whereEqualTo("ownerUid", currentUid))
        ) { documentos ->
            documentosPropios = documentos.map { doc ->
                DocumentoAsignaturaRecord(
                    id = doc.id,
                    ownerUid = doc.getString("ownerUid").orEmpty(),
                    docenteNombre = doc.getString("docenteNombre") ?: "Docente",
                    institucion = doc.getString("institucion").orEmpty(),
                    turno = doc.getString("turno").orEmpty(),
                    division = doc.getString("division").orEmpty(),
                    asignatura = doc.getString("asignatura").orEmpty(),
                    cursoKey = doc.getString("cursoKey").orEmpty(),
                    titulo = doc.getString("titulo").orEmpty(),
                    fileName = doc.getString("fileName").orEmpty(),
                    contentType = doc.getString("contentType").orEmpty(),
                    sizeBytes = doc.getLong("sizeBytes") ?: 0L,
                    storagePath = doc.getString("storagePath").orEmpty(),
                    downloadUrl = doc.getString("downloadUrl").orEmpty(),
                    createdAt = doc.getString("createdAt").orEmpty(),
                    publicado = doc.getBoolean("publicado") ?: true,
                    publicarEnMillis =
                        doc.getTimestamp("publicarEn")?.toDate()?.time ?: 0L
                )
            }
            // Every change republishes the merged own and colleague lists.
            publicarRecursosDocente()
        }
        // Same pattern for practical works.
        trabajosPracticosListener = listenMerged(
            listOf(
                firestore.collection("trabajosPracticos").whereEqualTo("ownerUid", currentUid)
            )
        ) { trabajos ->
            // Los trabajos sin vencimiento se descartan.
            trabajosPropios = trabajos.mapNotNull { doc ->
                val vencimiento = doc.getTimestamp("vencimiento")?.toDate()
                    ?: return@mapNotNull null
                // The due date is required; the other fields default like the documents.
                TrabajoPracticoRecord(
                    id = doc.id,
                    ownerUid = doc.getString("ownerUid").orEmpty(),
                    docenteNombre = doc.getString("docenteNombre") ?: "Docente",
                    institucion = doc.getString("institucion").orEmpty(),
                    turno = doc.getString("turno").orEmpty(),
                    division = doc.getString("division").orEmpty(),
                    asignatura = doc.getString("asignatura").orEmpty(),
                    titulo = doc.getString("titulo").orEmpty(),
                    consigna = doc.getString("consigna").orEmpty(),
                    vencimientoMillis = vencimiento.time,
                    publicado = doc.getBoolean("publicado") ?: true,
                    publicarEnMillis =
                        doc.getTimestamp("publicarEn")?.toDate()?.time ?: 0L,
                    archivoNombre = doc.getString("archivoNombre"),
                    archivoUrl = doc.getString("archivoUrl"),
                    archivoStoragePath = doc.getString("archivoStoragePath"),
                    createdAt = doc.getString("createdAt").orEmpty(),
                    entregaCerrada = doc.getBoolean("entregaCerrada") == true,
                    entregaConFotos = doc.getBoolean("entregaConFotos") == true
                )
            }
            publicarRecursosDocente()
        }
        // También se cargan los recursos de los colegas.
        cargarRecursosColegas()
    }

    /**
     * Merges own resources with colleagues': a colleague entry whose id is already owned is
     * dropped.
     */
    private fun publicarRecursosDocente() {
        val uidsPropios = documentosPropios.map { it.id }.toSet()
        val ckeysPropios = trabajosPropios.map { it.id }.toSet()
        // Documents are sorted by id, descending.
        val docs = (documentosPropios + recursosColegas.first.filterNot { it.id in uidsPropios })
            .sortedByDescending { it.id }
        // Practical works are sorted by id, ascending.
        val tps = (trabajosPropios + recursosColegas.second.filterNot { it.id in ckeysPropios })
            .sortedBy { it.id }
        _dashboardState.update { it.copy(trabajosPracticos = tps, documentosAsignaturas = docs) }
    }


    /**
     * Loads colleagues' documents and practical works from a callable; students are skipped.
     */
    private fun cargarRecursosColegas() {
        val auth = getAuth() ?: return
        val user = auth.currentUser ?: return
        val uid = user.uid ?: return
        if (_dashboardState.value.isAlumnoReadOnly) return
        recursosColegasJob?.cancel()
        // A new load cancels the previous one.
        recursosColegasJob = viewModelScope.launch {
            try {
                // The callable runs in us-central1; a non-map answer gives null, which
                // parseRecursosPizarra turns into empty lists.
                val functions = Firebase.functions("us-central1")
                val raw = functions.getHttpsCallable("obtenerRecursosColegas")
                    .call().await().data as? Map<*, *>
                // Descarta la respuesta si el usuario cambió mientras tanto.
                if (getAuth()?.currentUser?.uid != uid) return@launch
                // The pair replaces earlier colleagues' resources and the merged lists are
                // republished.
                recursosColegas = parseRecursosPizarra(raw)
                publicarRecursosDocente()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Los errores se ignoran; se conservan los recursos anteriores.
            }
        }
    }

    // Listener en tiempo real de usuarios/{uid}/mensajesDirectos. En modo alumno solo se
    // escuchan los mensajes marcados con conAlumno.
    private fun startDirectMessagesListener(uid: String) {
        // A Firestore instance that fails to start means no listener.
        val fs = runCatching { FirebaseFirestore.getInstance("default") }.getOrNull() ?: return
        var ref: com.google.firebase.firestore.Query = fs.collection("usuarios").document(uid)
            .collection("mensajesDirectos")
        // Students see only messages marked conAlumno.
        if (_dashboardState.value.isAlumnoReadOnly) {
            ref = ref.whereEqualTo("conAlumno", true)
        }
        // Newest first by the createdAt text.
        mensajesDirectosListener = ref
            .orderBy("createdAt", com.google.firebase.firestore.Query.Direction.DESCENDING)
            .addSnapshotListener { qs, err ->
                if (err != null || qs == null) return@addSnapshotListener
                // Snapshots for another account are ignored.
                if (_dashboardState.value.uid != uid) return@addSnapshotListener
                // Missing text fields default to empty; the contact role defaults to "docente" and
                // leido to false.
                val msgs = qs.documents.map { d ->
                    MensajeDirectoRecord(
                        id = d.id,
                        direccion = d.getString("direccion") ?: "",
                        contactoNombre = d.getString("contactoNombre") ?: "",
                        contactoEmail = d.getString("contactoEmail") ?: "",
                        titulo = d.getString("titulo") ?: "",
                        cuerpo = d.getString("cuerpo") ?: "",
                        createdAt = d.getString("createdAt") ?: "",
                        leido = d.getBoolean("leido") == true,
                        contactoUid = d.getString("contactoUid") ?: "",
                        contactoRol = d.getString("contactoRol") ?: "docente",
                    )
                }
                _dashboardState.update { it.copy(mensajesDirectos = msgs) }
            }
    }


    /**
     * Aligns space subscriptions with the list: subscribes new spaces, drops removed ones with
     * their data, and reloads personal data when an owned space went away.
     */
    internal fun onEspaciosChanged(uid: String, list: List<EspacioInfo>) {
        // The earlier list is read before the update, to know who owned a removed space.
        val previos = _dashboardState.value.espacios
        // Re-suscribe de forma idempotente a cada espacio presente.
        val idsActuales = list.map { it.id }.toSet()
        // subscribeEspacio skips spaces that already have a collector.
        for (esp in list) subscribeEspacio(esp.id)
        // Spaces with a collector that are absent from the new list.
        val eliminados = espacioJobs.keys.filter { it !in idsActuales }
        var cambioEnPropios = false
        for (id in eliminados) {
            // A removed space counts as owned when its ownerUid was this user.
            if (previos.find { it.id == id }?.ownerUid == uid) {
                cambioEnPropios = true
            }
            // The collector is cancelled and the space's records leave the caches.
            espacioJobs.remove(id)?.cancel()
            // Borra los datos locales del espacio que ya no está en la lista.
            applyEspacioData(id, ShareBundle())
        }
        // The new list replaces the old one.
        _dashboardState.update { it.copy(espacios = list) }
        // Si se quitó un espacio propio y no hay cierres en curso, recarga los datos personales.
        if (cambioEnPropios && closingEspacioIds.isEmpty()) {
            // Personal data is fetched again only when no stop-sharing call is running.
            reloadPersonalData(uid)
        }
        // Firma solo de miembros: recarga los recursos de colegas cuando se agregan/remueven
        // colegas, no en cada snapshot del espacio.
        val firma = list.map { e -> "${e.id}:${e.miembros.sorted().joinToString(",")}" }
            .sorted()
            .joinToString("|")
        // A change in any space's members triggers a new colleagues' load; "e1:a,b|e2:c" becomes
        // "e1:a,b,d|e2:c" when d joins e1.
        if (firma != firmaEspaciosColegas) {
            firmaEspaciosColegas = firma
            cargarRecursosColegas()
        }
    }

    // Personal records are replaced; records that come from shared spaces (espacioId set) are kept.
    private fun reloadPersonalData(uid: String) {
        // Reloads personal records from the server, keeps shared ones, then refreshes the cascade.
        viewModelScope.launch {
            val data = dataRepository.fetchHierarchyData(uid)
            val alumnos = dataRepository.fetchStudentsWithPipeline(uid)
            allTurnos = (data.turnos + allTurnos.filter { it.espacioId != null }).toMutableList()
            allDivisiones = (data.divisiones + allDivisiones.filter { it.espacioId != null }).toMutableList()
            allAsignaturas = (data.asignaturas + allAsignaturas.filter { it.espacioId != null }).toMutableList()
            allAlumnos = sortAlumnosByApellido(alumnos + allAlumnos.filter { it.espacioId != null })
            allInstituciones = data.instituciones + allInstituciones.filter { it.espacioId != null }
            // Turns the merged caches into state again.
            refreshAfterSharedChange()
        }
    }




    /**
     * Stops every listener and job of teacher and student sync and clears what they produced.
     */
    private fun stopSharedSync() {
        pizarrasAlumnoListener?.remove()
        pizarrasAlumnoListener = null
        avisosAlumnoJob?.cancel()
        avisosAlumnoJob = null
        notificacionesJob?.cancel()
        notificacionesJob = null
        espaciosJob?.cancel()
        espaciosJob = null
        mensajesDirectosListener?.remove()
        mensajesDirectosListener = null
        documentosListener?.remove()
        documentosListener = null
        trabajosPracticosListener?.remove()
        trabajosPracticosListener = null
        recursosColegasJob?.cancel()
        recursosColegasJob = null
        documentosPropios = emptyList()
        trabajosPropios = emptyList()
        // Reset together with the signature so the next sync fetches colleagues again.
        recursosColegas = emptyList<DocumentoAsignaturaRecord>() to emptyList()
        firmaEspaciosColegas = null
        // Every space collector is cancelled and the map emptied.
        espacioJobs.values.forEach { it.cancel() }
        espacioJobs.clear()
    }

    /**
     * Starts one collector per space; a space already collected is skipped.
     */
    private fun subscribeEspacio(espacioId: String) {
        if (espacioJobs.containsKey(espacioId)) return
        espacioJobs[espacioId] = viewModelScope.launch {
            // Emissions go to EspacioCollector; a flow error calls removeEspacioOnError.
            sharingRepository.observeEspacio(espacioId)
                .catch {
                    removeEspacioOnError(espacioId)
                }
                .collect(EspacioCollector(this@MainScreenViewModel, espacioId))
        }
    }

    // Replaces every record of the given space with the bundle's records.
    internal fun applyEspacioData(espacioId: String, bundle: ShareBundle) {
        // Every record tagged with the space is replaced by the bundle's; an empty bundle removes
        // the space's data.
        allInstituciones = allInstituciones.filterNot { it.espacioId == espacioId } + bundle.instituciones
        allTurnos = (allTurnos.filterNot { it.espacioId == espacioId } + bundle.turnos).toMutableList()
        allDivisiones = (allDivisiones.filterNot { it.espacioId == espacioId } + bundle.divisiones).toMutableList()
        allAsignaturas = (allAsignaturas.filterNot { it.espacioId == espacioId } + bundle.asignaturas).toMutableList()
        // Students stay sorted by surname after the swap.
        allAlumnos = sortAlumnosByApellido(allAlumnos.filterNot { it.espacioId == espacioId } + bundle.alumnos)

        // The state is refreshed from the new caches.
        refreshAfterSharedChange()
    }

    /**
     * Forgets the space's job entry without cancelling it and clears its data.
     */
    internal fun removeEspacioData(espacioId: String) {
        espacioJobs.remove(espacioId)
        applyEspacioData(espacioId, ShareBundle())
    }

    /**
     * Rebuilds institutions and runs the cascade from the caches; an explicit institution becomes
     * active.
     */
    internal fun refreshAfterSharedChange(activeInstitucion: String? = null) {
        _dashboardState.update { current ->
            val instituciones = dedupeInstituciones(allInstituciones).ifEmpty { current.instituciones }
            // Without an explicit choice, the first institution replaces the placeholder, and a
            // real selection is kept.
            val active = activeInstitucion
                ?: if (
                    instituciones.isNotEmpty() &&
                    current.activeInstitucion.equals("Sin institución seleccionada", ignoreCase = true)
                ) {
                    instLabelOf(instituciones.first())
                } else {
                    current.activeInstitucion
                }
            applyCascadeAndFilter(
                current.copy(
                    instituciones = instituciones,
                    activeInstitucion = active,
                )
            )
        }
    }

    /**
     * Trims, drops empty names and keeps the first spelling of each name ignoring case: [" Tarde",
     * "TARDE", ""] gives ["Tarde"].
     */
    private fun uniqueNames(names: List<String>): List<String> {
        val seen = mutableSetOf<String>()
        return names.map { it.trim() }
            .filter { it.isNotEmpty() }
            .filter { seen.add(it.uppercase()) }
    }

    /**
     * A blank turno is read from the course label, so "2do - Turno Tarde" gives "Tarde"; without a
     * match it is "Mañana".
     */
    private fun inferTurno(turno: String, curso: String): String {
        return turno.ifBlank {
            Regex("Turno\\s+(.+)$", RegexOption.IGNORE_CASE)
                .find(curso)
                ?.groupValues
                ?.get(1)
                ?.trim()
                ?: "Mañana"
        }
    }

    /**
     * A blank division is read from the course label, so "2do - Turno Tarde" gives "2do"; without
     * a match it is empty.
     */
    private fun inferDivision(division: String, curso: String): String {
        return division.ifBlank {
            Regex("^(.+?)\\s+-\\s+Turno", RegexOption.IGNORE_CASE)
                .find(curso)
                ?.groupValues
                ?.get(1)
                ?.trim()
                .orEmpty()
        }
    }

    /**
     * Students of one subject in one division, matched ignoring case after trimming.
     */
    private fun alumnosDelGrupo(
        inst: String,
        turno: String,
        division: String,
        materia: String,
        insts: List<InstitucionRecord>
    ): List<AlumnoRecord> {
        return allAlumnos.filter { alumno ->
            alumno.materia.trim().equals(materia.trim(), ignoreCase = true) &&
                belongsToDivision(
                    alumno.institucion, alumno.turno, alumno.division, alumno.curso,
                    inst, turno, division, insts
                )
        }
    }

    /**
     * Builds the share dialog's tree for one institution: turnos, their divisions and subjects,
     * each with a student count and whether it is already in a space.
     */
    private fun buildShareTree(instLabel: String): List<ShareTreeTurno> {
        val instituciones = _dashboardState.value.instituciones
        // Whether a record's institution belongs to the shared one.
        fun pertenece(record: String) = belongsToInstitution(record, instLabel, instituciones)

        // Turnos come from turno, division, subject and student records; blank turnos are
        // inferred, and students without a subject are skipped.
        val turnoNames = uniqueNames(
            allTurnos.filter { pertenece(it.institucion) }.map { it.nombre } +
                allDivisiones.filter { pertenece(it.institucion) }.map { inferTurno(it.turno, "") } +
                allAsignaturas.filter { pertenece(it.institucion) }.map { inferTurno(it.turno, "") } +
                allAlumnos.filter { pertenece(it.institucion) && it.materia.isNotBlank() }.map { inferTurno(it.turno, it.curso) }
        )
        return turnoNames.map { turnoNombre ->
            val divisionNames = uniqueNames(
                allDivisiones.filter { belongsToTurno(it.institucion, it.turno, null, instLabel, turnoNombre, instituciones) }.map { it.nombre } +
                    allAsignaturas.filter { belongsToTurno(it.institucion, it.turno, null, instLabel, turnoNombre, instituciones) }.map { it.division } +
                    allAlumnos.filter { it.materia.isNotBlank() && belongsToTurno(it.institucion, it.turno, it.curso, instLabel, turnoNombre, instituciones) }
                        .map { inferDivision(it.division, it.curso) }
            )
            ShareTreeTurno(
                nombre = turnoNombre,
                divisiones = divisionNames.map { divisionNombre ->
                    val asignaturaNames = uniqueNames(
                        allAsignaturas.filter { belongsToDivision(it.institucion, it.turno, it.division, null, instLabel, turnoNombre, divisionNombre, instituciones) }.map { it.nombre } +
                            allAlumnos.filter { belongsToDivision(it.institucion, it.turno, it.division, it.curso, instLabel, turnoNombre, divisionNombre, instituciones) }.map { it.materia }
                    )
                    ShareTreeDivision(
                        nombre = divisionNombre,
                        asignaturas = asignaturaNames.map { asigNombre ->
                            val alumnos = alumnosDelGrupo(instLabel, turnoNombre, divisionNombre, asigNombre, instituciones).size
                            // A subject is already shared when any of its records in this division
                            // has a space id.
                            val tieneEspacio = allAsignaturas.filter { belongsToDivision(it.institucion, it.turno, it.division, null, instLabel, turnoNombre, divisionNombre, instituciones) }
                                .any { it.espacioId != null && it.nombre.equals(asigNombre, true) }
                            ShareTreeAsignatura(asigNombre, alumnos, tieneEspacio)
                        }
                    )
                }
            )
        }
    }

    /**
     * Collects the selected turnos, divisions and subjects into a bundle rewritten to the shared
     * institution's label and with no space ids.
     */
    private fun collectShareBundle(
        inst: com.valdaro.xq.data.InstitucionRecord,
        instLabel: String,
        selection: List<ShareSelectionTurno>,
    ): ShareBundle {
        val instituciones = _dashboardState.value.instituciones
        // One timestamp for every subject id created in this bundle.
        val ts = System.currentTimeMillis()
        // Slug of the institution label cut to 24 characters, "inst" when empty.
        val instSlug = DefaultDataRepository.makeSlug(instLabel).take(24).ifEmpty { "inst" }

        // Buscar la institución en las colecciones planas; se prefiere la que no tiene espacioId.
        val instCompleta = allInstituciones
            .firstOrNull { instLabelOf(it).equals(instLabel, true) && it.espacioId == null }
            ?: allInstituciones.firstOrNull { instLabelOf(it).equals(instLabel, true) }
            ?: inst

        val turnos = mutableListOf<TurnoRecord>()
        val divisiones = mutableListOf<DivisionRecord>()
        val asignaturas = mutableListOf<AsignaturaRecord>()
        val alumnos = mutableListOf<AlumnoRecord>()

        selection.forEach { selTurno ->
            // El share empaqueta solo la estructura seleccionada; el turno va sin espacioId.
            val fullTurno = allTurnos.firstOrNull {
                // The first turno record of the institution with that name, ignoring case.
                belongsToInstitution(it.institucion, instLabel, instituciones) &&
                    it.nombre.equals(selTurno.nombre, ignoreCase = true)
            }
            // A missing turno gets a deterministic id from the institution slug and its name.
            turnos += (fullTurno
                ?: TurnoRecord(
                    id = "turno-$instSlug-${DefaultDataRepository.makeSlug(selTurno.nombre)}",
                    nombre = selTurno.nombre,
                )).copy(institucion = instLabel, espacioId = null)
            selTurno.divisiones.forEach { selDiv ->
                val fullDiv = allDivisiones.firstOrNull {
                    belongsToTurno(it.institucion, it.turno, null, instLabel, selTurno.nombre, instituciones) &&
                        it.nombre.equals(selDiv.nombre, ignoreCase = true)
                }
                val ctx = DefaultDataRepository.makeSlug("$instLabel-${selTurno.nombre}").take(28).ifEmpty { "ctx" }
                // A missing division likewise gets an id from a 28-character context slug.
                divisiones += (fullDiv
                    ?: DivisionRecord(
                        id = "div-$ctx-${DefaultDataRepository.makeSlug(selDiv.nombre)}",
                        nombre = selDiv.nombre,
                    )).copy(institucion = instLabel, turno = selTurno.nombre, espacioId = null)
                selDiv.asignaturas.forEach { selAsig ->
                    // 1) Todas las asignaturas coincidentes de la división (puede haber varias).
                    val fullAsigs = allAsignaturas.filter {
                        // Every matching subject record is included, not only the first.
                        belongsToDivision(it.institucion, it.turno, it.division, null, instLabel, selTurno.nombre, selDiv.nombre, instituciones)
                            && it.nombre.equals(selAsig, ignoreCase = true)
                    }
                    // 2) Si no hay ninguna, se crea una nueva con ese nombre.
                    val resolvidas = fullAsigs.ifEmpty {
                        // With no match, a new subject with a slug and timestamp id is created.
                        listOf(
                            AsignaturaRecord(
                                id = "asig-${DefaultDataRepository.makeSlug(selAsig)}-$ts",
                                nombre = selAsig,
                            )
                        )
                    }
                    // Each record is rewritten to the selected institution, turno and division.
                    resolvidas.forEach { fullAsig ->
                        asignaturas += fullAsig.copy(
                            institucion = instLabel, turno = selTurno.nombre, division = selDiv.nombre,
                        )
                    }
                    // 3) Y agregar los alumnos del grupo.
                    alumnosDelGrupo(instLabel, selTurno.nombre, selDiv.nombre, selAsig, instituciones).forEach { al ->
                        alumnos += al.copy(
                            institucion = instLabel,
                            turno = selTurno.nombre,
                            division = selDiv.nombre,
                            materia = al.materia.ifBlank { selAsig },
                            curso = al.curso.ifBlank { "${selDiv.nombre} - Turno ${selTurno.nombre}" },
                        )
                    }
                }
            }
        }

        // The bundle carries one institution, the personal one when it exists.
        return ShareBundle(
            instituciones = listOf(instCompleta.copy(espacioId = null)),
            turnos = turnos,
            divisiones = divisiones,
            asignaturas = asignaturas,
            alumnos = alumnos,
        )
    }

    /**
     * One segment per turno, division or subject; turno "Tarde" with division "2do" and subject
     * "MATE" gives "<label>: Turno Tarde › 2do › MATE".
     */
    private fun buildShareSummary(instLabel: String, selection: List<ShareSelectionTurno>): String {
        val segmentos = mutableListOf<String>()
        selection.forEach { t ->
            if (t.divisiones.isEmpty()) segmentos += "Turno ${t.nombre}"
            t.divisiones.forEach { d ->
                if (d.asignaturas.isEmpty()) segmentos += "Turno ${t.nombre} › ${d.nombre}"
                d.asignaturas.forEach { a -> segmentos += "Turno ${t.nombre} › ${d.nombre} › $a" }
            }
        }
        val resumen = "$instLabel: ${segmentos.joinToString("; ")}"
        // Over 1900 characters the text is cut to 1897 and "..." added, so it ends exactly 1900
        // long.
        return if (resumen.length > 1900) resumen.take(1897) + "..." else resumen
    }

    /**
     * Opens the share dialog when the plan allows sharing; otherwise explains why not.
     */
    fun openShareDialog(inst: InstitucionRecord) {
        val s = _dashboardState.value
        // Compartir requiere un plan que lo permita.
        if (!s.puedeCompartirRecursos) {
            setFeedback(mensajeCompartirSinPlan(s.suscripcion), true)
            return
        }
        val instLabel = instLabelOf(inst)
        _dashboardState.update { it.copy(shareDialog = ShareDialogState(institucion = inst, instLabel = instLabel, tree = buildShareTree(instLabel))) }
    }

    /**
     * The dialog stays open while an invitation is being sent.
     */
    fun dismissShareDialog() {
        if (_dashboardState.value.shareDialog?.isSending == true) return
        _dashboardState.update { it.copy(shareDialog = null) }
    }

    /**
     * Changes nothing when no dialog is open.
     */
    private fun updateShareDialog(transform: (ShareDialogState) -> ShareDialogState) {
        _dashboardState.update { s -> s.copy(shareDialog = s.shareDialog?.let(transform)) }
    }

    /**
     * Validates, looks up the recipient, builds the bundle, filters shared records in
     * collaborative mode, sends, and links sent records to the new space.
     */
    fun sendShareInvitation(
        rawEmail: String,
        mode: ShareMode,
        selection: List<ShareSelectionTurno>
    ) {
        val dialog = _dashboardState.value.shareDialog ?: return
        // The email is compared trimmed and lowercase.
        val normalizedEmail = rawEmail.trim().lowercase()
        // Checked in order: plan, email form, own email, empty selection; the first failure is
        // shown in the dialog.
        val validationError = when {
            !_dashboardState.value.puedeCompartirRecursos ->
                mensajeCompartirSinPlan(_dashboardState.value.suscripcion)
            !normalizedEmail.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) ->
                "Ingresa un correo electrónico válido."
            normalizedEmail == _dashboardState.value.docenteEmail.trim().lowercase() ->
                "No puedes compartir recursos contigo mismo."
            selection.isEmpty() ->
                "Selecciona al menos un turno, un grado/curso o una asignatura."
            else -> null
        }
        if (validationError != null) {
            updateShareDialog { it.copy(errorMessage = validationError) }
            return
        }

        // The dialog shows progress and cannot be dismissed.
        updateShareDialog { it.copy(isSending = true, statusText = "Verificando destinatario...", errorMessage = null) }

        viewModelScope.launch {
            val sender = currentShareUser()
            try {
                // A lookup failure shows the server's text for FAILED_PRECONDITION and a
                // connection message otherwise.
                val recipient = try {
                    sharingRepository.buscarUsuario(normalizedEmail)
                } catch (e: Exception) {
                    val message = if (e is FirebaseFunctionsException &&
                        e.code == FirebaseFunctionsException.Code.FAILED_PRECONDITION
                    ) {
                        e.message ?: mensajeCompartirSinPlan(_dashboardState.value.suscripcion)
                    } else {
                        "No se pudo verificar el destinatario. Revisa tu conexión e intenta nuevamente."
                    }
                    updateShareDialog { it.copy(isSending = false, statusText = null, errorMessage = message) }
                    return@launch
                }

                // An unknown email leaves a notice in the sender's inbox and an error in the
                // dialog; nothing is shared.
                if (!recipient.existe) {
                    sharingRepository.crearAviso(
                        uid = sender.uid,
                        titulo = "Invitación desestimada",
                        mensaje = "No existe ninguna cuenta registrada con el correo $normalizedEmail. No se compartió ningún recurso de ${dialog.instLabel}."
                    )
                    updateShareDialog {
                        it.copy(
                            isSending = false,
                            statusText = null,
                            errorMessage = "No existe ningún usuario registrado con el correo $normalizedEmail. La invitación se desestimó y no se compartió ningún recurso."
                        )
                    }
                    return@launch
                }
                // The same account under another email is also refused.
                if (recipient.uid == sender.uid) {
                    updateShareDialog { it.copy(isSending = false, statusText = null, errorMessage = "No puedes compartir recursos contigo mismo.") }
                    return@launch
                }

                val quotaBundle = collectShareBundle(dialog.institucion, dialog.instLabel, selection)
                var ignoredSpaceAsignaturas = 0
                var bundle = quotaBundle
                // In collaborative mode, subjects and students already in a space are left out and
                // counted for the message.
                if (mode == ShareMode.COLABORATIVO) {
                    // Records already linked to a shared space are left out of a collaborative invitation.
                    val currentAsignaturaSpaceIds = allAsignaturas
                        .filter { it.espacioId != null }
                        .map { it.id }
                        .toSet()
                    val currentAlumnoSpaceIds = allAlumnos
                        .filter { it.espacioId != null }
                        .map { it.id }
                        .toSet()
                    ignoredSpaceAsignaturas = quotaBundle.asignaturas.count { it.id in currentAsignaturaSpaceIds }
                    bundle = quotaBundle.copy(
                        asignaturas = quotaBundle.asignaturas.filter { it.id !in currentAsignaturaSpaceIds },
                        alumnos = quotaBundle.alumnos.filter { it.id !in currentAlumnoSpaceIds }
                    )
                    // If subjects were chosen but all were already shared, the invitation is
                    // refused with a hint to use copy mode.
                    val selectedAsignaturaCount = selection.sumOf { turno -> turno.divisiones.sumOf { division -> division.asignaturas.size } }
                    if (selectedAsignaturaCount > 0 && bundle.asignaturas.isEmpty()) {
                        updateShareDialog {
                            it.copy(isSending = false, statusText = null, errorMessage = "Las asignaturas seleccionadas ya están en un espacio colaborativo. Para compartirlas con otra persona usa el modo copia.")
                        }
                        return@launch
                    }
                }

                updateShareDialog { it.copy(statusText = "Enviando invitación...") }
                // Gives the new space's id, or null when no space was created.
                val spaceId = sharingRepository.enviarInvitacion(
                    sender,
                    recipient,
                    mode,
                    dialog.instLabel,
                    buildShareSummary(dialog.instLabel, selection),
                    bundle
                )
                if (spaceId != null) {
                    // Sent local records without a space get its id, and the space is subscribed.
                    val linkedAsignaturaIds = bundle.asignaturas.map { it.id }.toSet()
                    val linkedAlumnoIds = bundle.alumnos.map { it.id }.toSet()
                    allAsignaturas = allAsignaturas.map {
                        if (it.id in linkedAsignaturaIds && it.espacioId == null) it.copy(espacioId = spaceId) else it
                    }.toMutableList()
                    allAlumnos = allAlumnos.map {
                        if (it.id in linkedAlumnoIds && it.espacioId == null) it.copy(espacioId = spaceId) else it
                    }
                    subscribeEspacio(spaceId)
                }
                val ignoredSuffix = if (ignoredSpaceAsignaturas > 0) {
                    " $ignoredSpaceAsignaturas asignatura(s) que ya eran colaborativas no se incluyeron."
                } else ""
                val modeLabel = if (mode == ShareMode.COLABORATIVO) "colaborativa" else "como copia"
                // The dialog closes before the caches are turned into state.
                _dashboardState.update { it.copy(shareDialog = null) }
                refreshAfterSharedChange()
                // The message counts subjects and students in the bundle actually sent.
                setFeedback("Invitación $modeLabel enviada a ${recipient.email.ifBlank { normalizedEmail }} (${bundle.asignaturas.size} asignatura(s), ${bundle.alumnos.size} alumno(s)).$ignoredSuffix", false)
            } catch (e: Exception) {
                // Any other failure keeps the dialog open with a retry message.
                updateShareDialog { it.copy(isSending = false, statusText = null, errorMessage = "No se pudo completar la invitación. Intenta nuevamente.") }
            }
        }
    }


    /**
     * Text for an invitation that can no longer be used, by its state.
     */
    private fun notAvailableMessage(estado: String): String = when (estado) {
        "aceptada" -> "Esta invitación ya fue aceptada."
        "rechazada" -> "Esta invitación ya fue rechazada."
        else -> "La invitación ya no está disponible."
    }

    /**
     * Accepts an invitation; only one notification is processed at a time.
     */
    fun acceptInvitation(notif: NotificacionRecord) {
        if (_dashboardState.value.processingNotificationId != null) return
        _dashboardState.update { it.copy(processingNotificationId = notif.id) }
        viewModelScope.launch {
            try {
                // Etiquetas de las instituciones personales que ya existen
                val existing = allInstituciones
                    .filter { it.espacioId == null }
                    .map { instLabelOf(it) }
                    .toSet()
                // Labels of personal institutions let the repository place the copy.
                when (val outcome =
                    sharingRepository.aceptarInvitacion(currentShareUser(), notif, existing)) {
                    is AcceptOutcome.Copied -> {
                        // A copy is merged into personal records and its institution becomes
                        // active.
                        mergePersonalBundle(outcome.bundle)
                        refreshAfterSharedChange(outcome.institucion)
                        setFeedback(
                            "Se copiaron a tu cuenta los recursos de ${outcome.institucion}.",
                            isError = false,
                        )
                    }
                    is AcceptOutcome.Joined -> {
                        // Joining subscribes the space; its data arrives through the collector.
                        subscribeEspacio(outcome.espacioId)
                        refreshAfterSharedChange(outcome.institucion)
                        setFeedback(
                            "Ahora colaboras con ${outcome.fromNombre} en ${outcome.institucion}.",
                            isError = false,
                        )
                    }
                    is AcceptOutcome.NotAvailable -> {
                        setFeedback(notAvailableMessage(outcome.estado), isError = true)
                    }
                }
            } catch (e: Exception) {
                setFeedback("No se pudo aceptar la invitación. Intenta nuevamente.", isError = true)
            } finally {
                // The processing lock is released on every outcome.
                _dashboardState.update { it.copy(processingNotificationId = null) }
            }
        }
    }

    /** Integra el snapshot compartido en los recursos personales (dedup por id). */
    private fun mergePersonalBundle(bundle: ShareBundle) {
        // Space ids are removed from the bundle, and personal records with the same id are
        // replaced; records from spaces stay.
        fun isPersonal(espacioId: String?) = espacioId == null
        val inst = bundle.instituciones.map { it.copy(espacioId = null) }
        val turnos = bundle.turnos.map { it.copy(espacioId = null) }
        val divisiones = bundle.divisiones.map { it.copy(espacioId = null) }
        val asignaturas = bundle.asignaturas.map { it.copy(espacioId = null) }
        val alumnos = bundle.alumnos.map { it.copy(espacioId = null) }

        allInstituciones = allInstituciones.filterNot {
            isPersonal(it.espacioId) && inst.any { n -> n.id == it.id }
        } + inst
        allTurnos = (allTurnos.filterNot {
            isPersonal(it.espacioId) && turnos.any { n -> n.id == it.id }
        } + turnos).toMutableList()
        allDivisiones = (allDivisiones.filterNot {
            isPersonal(it.espacioId) && divisiones.any { n -> n.id == it.id }
        } + divisiones).toMutableList()
        allAsignaturas = (allAsignaturas.filterNot {
            isPersonal(it.espacioId) && asignaturas.any { n -> n.id == it.id }
        } + asignaturas).toMutableList()

        allAlumnos = sortAlumnosByApellido(
            allAlumnos.filterNot {
                isPersonal(it.espacioId) && alumnos.any { n -> n.id == it.id }
            } + alumnos
        )
    }

    // --- Dejar de compartir ---

    fun requestStopSharing(espacioId: String) {
        // Opens the stop-sharing confirmation for a known space.
        val espacio = _dashboardState.value.espacios.firstOrNull { it.id == espacioId } ?: return
        _dashboardState.update { it.copy(stopShareTarget = espacio) }
    }

    /**
     * The confirmation stays open while the stop runs.
     */
    fun dismissStopSharing() {
        if (_dashboardState.value.isStoppingShare) return
        _dashboardState.update { it.copy(stopShareTarget = null) }
    }

    // ========================================
    // Espacios
    // ========================================

    fun confirmStopSharing(withCopy: Boolean) {
        // Stops sharing (owner) or collaborating (member), optionally with a copy, and brings the
        // data back as personal records.
        val espacio = _dashboardState.value.stopShareTarget ?: return
        // Anti doble-toque: descartar si ya hay una operación de cierre en curso.
        if (_dashboardState.value.isStoppingShare) return
        // The flag blocks a second confirmation until the end.
        _dashboardState.update { it.copy(isStoppingShare = true) }
        // Marca el espacio como en proceso de cierre.
        closingEspacioIds.add(espacio.id)
        viewModelScope.launch {
            try {
                val user = currentShareUser()
                // The owner is the member whose uid matches ownerUid.
                val esDueno = espacio.ownerUid == user.uid
                // El dueño solo envía copia si puede compartir recursos.
                val conCopia = withCopy && (!esDueno || _dashboardState.value.puedeCompartirRecursos)
                val bundle = if (esDueno) {
                    sharingRepository.dejarDeCompartir(user, espacio, conCopia)
                } else {
                    // Etiquetas de las instituciones sin espacio asignado.
                    val copiables = allInstituciones
                        .filter { it.espacioId == null }
                        .map { instLabelOf(it) }
                        .toSet()
                    // A member passes the labels of their personal institutions.
                    sharingRepository.dejarDeColaborar(user, espacio, withCopy, copiables)
                }
                // Libera el listener y los datos derivados del espacio.
                espacioJobs.remove(espacio.id)?.cancel()
                // Shared records are removed before the returned bundle is merged as personal, so
                // nothing appears twice.
                applyEspacioData(espacio.id, ShareBundle())
                mergePersonalBundle(bundle)
                refreshAfterSharedChange()
                // Mensaje informativo.
                val ajenos = espacio.miembros.any { it != user.uid }
                // The message depends on role, other members and the copy.
                val aviso = when {
                    esDueno && ajenos ->
                        "Dejaste de compartir los recursos de ${espacio.institucion}. " +
                            "Los datos volvieron a tu espacio personal" +
                            if (conCopia) " y se envió una copia a quienes colaboraban." else "."
                    esDueno ->
                        "Los recursos de ${espacio.institucion} volvieron a tu espacio personal."
                    withCopy ->
                        "Dejaste de colaborar en ${espacio.institucion}. " +
                            "Conservas una copia de los datos en tu cuenta."
                    else ->
                        "Dejaste de colaborar en ${espacio.institucion}."
                }
                // The space leaves the list at once, without waiting for the listener.
                _dashboardState.update { st ->
                    st.copy(
                        espacios = st.espacios.filter { it.id != espacio.id },
                        feedbackMessage = aviso,
                        isFeedbackError = false,
                        stopShareTarget = null,
                        isStoppingShare = false
                    )
                }
            } catch (e: Exception) {
                // On failure the confirmation closes and an error is shown.
                _dashboardState.update {
                    it.copy(
                        isStoppingShare = false,
                        stopShareTarget = null,
                        feedbackMessage = "No se pudo completar la operación. Intenta nuevamente.",
                        isFeedbackError = true
                    )
                }
            } finally {
                // Libera el bloqueo en éxito y en error.
                closingEspacioIds.remove(espacio.id)
            }
        }
    }

    /**
     * Rejects an invitation under the same single-flight lock as accepting.
     */
    fun rejectInvitation(notif: NotificacionRecord) {
        // Only one notification can be processed at a time
        if (_dashboardState.value.processingNotificationId != null) {
            return
        }
        _dashboardState.update { it.copy(processingNotificationId = notif.id) }
        viewModelScope.launch {
            try {
                val outcome = sharingRepository.rechazarInvitacion(currentShareUser(), notif)
                // An invitation no longer available is reported by its state.
                if (outcome is AcceptOutcome.NotAvailable) {
                    setFeedback(notAvailableMessage(outcome.estado), true)
                } else {
                    setFeedback(
                        "Invitación rechazada. Se notificó a " + (notif.fromNombre ?: "quien la envió") + ".",
                        false
                    )
                }
            } catch (e: Exception) {
                setFeedback("No se pudo rechazar la invitación. Intenta nuevamente.", true)
            } finally {
                _dashboardState.update { it.copy(processingNotificationId = null) }
            }
        }
    }

    /**
     * Marks one notification read in the background; the listener shows the change.
     */
    fun markNotificationRead(notifId: String) {
        val uid = _dashboardState.value.uid
        viewModelScope.launch {
            sharingRepository.marcarLeida(uid, notifId)
        }
    }

    /**
     * Deletes one notification in the background; the listener shows the change.
     */
    fun deleteNotification(notifId: String) {
        val uid = _dashboardState.value.uid
        viewModelScope.launch {
            sharingRepository.eliminarNotificacion(uid, notifId)
        }
    }

    /**
     * Marks every unread notification read except pending invitations; nothing is sent when none
     * qualifies.
     */
    fun markAllNotificationsRead() {
        val state = _dashboardState.value
        // Pending invitations stay unread until they are accepted or rejected
        val ids = state.notificaciones
            .filter { !it.leida && !it.isPendingInvitation }
            .map { it.id }
        if (ids.isEmpty()) {
            return
        }
        viewModelScope.launch {
            sharingRepository.marcarTodasLeidas(state.uid, ids)
        }
    }

    /**
     * Uppercased label of the first institution, or empty without institutions.
     */
    private fun primaryInstLabel(list: List<InstitucionRecord>): String {
        val record = list.firstOrNull() ?: return ""
        return "${record.nivel} - ${record.nombre}".trim().uppercase(Locale.ROOT)
    }

    // A record without an institution is attributed to the primary institution
    private fun belongsToInstitution(
        recInst: String,
        activeInst: String,
        list: List<InstitucionRecord>
    ): Boolean {
        // Labels are compared trimmed and uppercased with Locale.ROOT.
        val active = activeInst.trim().uppercase(Locale.ROOT)
        val rec = recInst.trim().uppercase(Locale.ROOT)
        // A record without an institution belongs when there are no institutions, when the active
        // one is the first, or when none is selected.
        if (rec.isEmpty() || rec == "SIN INSTITUCIÓN SELECCIONADA") {
            val primary = primaryInstLabel(list)
            return primary.isEmpty() || active == primary || active == "SIN INSTITUCIÓN SELECCIONADA"
        }
        // Otherwise the labels must be equal.
        return rec == active
    }

    // Without a turn of its own, a record falls back to its course label, and then to the morning turn
    private fun belongsToTurno(
        recInst: String,
        recTurno: String,
        recCurso: String?,
        activeInst: String,
        activeTurno: String,
        list: List<InstitucionRecord>
    ): Boolean {
        // The record must first belong to the institution.
        if (!belongsToInstitution(recInst, activeInst, list)) {
            return false
        }
        val active = activeTurno.trim().uppercase(Locale.ROOT)
        // Without an active turno nothing belongs.
        if (active.isEmpty() || active == "SIN TURNO SELECCIONADO") {
            return false
        }
        val rec = recTurno.trim().uppercase(Locale.ROOT)
        // A record's own turno must match.
        if (rec.isNotEmpty()) {
            return rec == active
        }
        val curso = (recCurso ?: "").trim().uppercase(Locale.ROOT)
        // Without one, the course label must contain "TURNO <turno>".
        if (curso.isNotEmpty()) {
            return curso.contains("TURNO $active")
        }
        // With neither, the record counts as a morning one.
        return active == "MAÑANA"
    }

    // Without a division of its own, a record must match the "<division> - Turno <turn>" course label
    private fun belongsToDivision(
        recInst: String,
        recTurno: String,
        recDiv: String,
        recCurso: String?,
        activeInst: String,
        activeTurno: String,
        activeDiv: String,
        list: List<InstitucionRecord>
    ): Boolean {
        // The record must first belong to the turno.
        if (!belongsToTurno(recInst, recTurno, recCurso, activeInst, activeTurno, list)) {
            return false
        }
        val active = activeDiv.trim().uppercase(Locale.ROOT)
        // Without an active division nothing belongs.
        if (active.isEmpty() || active == "SIN GRADO/CURSO SELECCIONADO") {
            return false
        }
        val rec = recDiv.trim().uppercase(Locale.ROOT)
        // A record's own division must match.
        if (rec.isNotEmpty()) {
            return rec == active
        }
        // Without one, the course label must equal "<division> - Turno <turno>" ignoring case;
        // "2do - Turno Tarde" matches division "2do" in turno "Tarde".
        val expected = "$activeDiv - Turno $activeTurno".trim().uppercase(Locale.ROOT)
        val curso = (recCurso ?: "").trim().uppercase(Locale.ROOT)
        return curso == expected
    }

    /**
     * Turnos of the active institution, without case duplicates.
     */
    private fun filteredTurnosFor(state: XqDashboardState): List<String> {
        val turnosBase = allTurnos
            .filter { belongsToInstitution(it.institucion, state.activeInstitucion, state.instituciones) }
            .map { it.nombre }
            .distinctBy { it.uppercase(Locale.ROOT) }

        // Editors always see the standard turnos first, followed by any extra ones found in the data.
        return if (!state.isAlumnoReadOnly && state.instituciones.isNotEmpty()) {
            // For editors with institutions, the standard turnos come first in the data's
            // spelling, then extras: ["tarde", "Vespertino"] gives ["Mañana", "tarde", "Noche",
            // "Vespertino"].
            val estandar = TURNOS_ESTANDAR.map { std ->
                turnosBase.firstOrNull { it.equals(std, ignoreCase = true) } ?: std
            }
            val adicionales = turnosBase.filter { real ->
                TURNOS_ESTANDAR.none { std -> real.equals(std, ignoreCase = true) }
            }
            estandar + adicionales
        } else {
            turnosBase
        }
    }

    /**
     * Divisions of the active institution and turno.
     */
    private fun filteredDivisionesFor(state: XqDashboardState): List<String> {
        val divisiones = allDivisiones
            .filter { belongsToTurno(it.institucion, it.turno, null, state.activeInstitucion, state.activeTurno, state.instituciones) }
            .map { it.nombre }
            .distinctBy { it.uppercase(Locale.ROOT) }

        return when {
            divisiones.isNotEmpty() -> divisiones
            // The default grades appear only when no division exists at all and the turno is
            // Mañana.
            allDivisiones.isEmpty() && state.activeTurno.trim().equals("Mañana", ignoreCase = true) -> listOf(
                "1ero",
                "2do",
                "3ero",
                "4to",
                "5to",
                "6to"
            )
            else -> emptyList()
        }
    }

    /**
     * Subjects of the active division from subject records and from students, without case
     * duplicates.
     */
    private fun filteredAsignaturasFor(state: XqDashboardState): List<String> {
        val fromFirestore = allAsignaturas
            .filter { belongsToDivision(it.institucion, it.turno, it.division, null, state.activeInstitucion, state.activeTurno, state.activeDivision, state.instituciones) }
            .map { it.nombre }
            .distinctBy { it.uppercase(Locale.ROOT) }

        val desdeAlumnos = allAlumnos
            .filter { it.materia.isNotBlank() && belongsToDivision(it.institucion, it.turno, it.division, it.curso, state.activeInstitucion, state.activeTurno, state.activeDivision, state.instituciones) }
            .map { it.materia.trim().uppercase(Locale.ROOT) }

        // Record names keep their spelling; names from students are uppercased.
        return (fromFirestore + desdeAlumnos).distinctBy { it.trim().uppercase(Locale.ROOT) }
    }

    /**
     * Top of the cascade: fixes the turno, then the next steps fix division, subject and group.
     */
    private fun applyCascadeAndFilter(state: XqDashboardState): XqDashboardState {
        val turnos = filteredTurnosFor(state)
        // The active value is kept when still listed, else the first entry, else a placeholder.
        val activeTurno = when {
            turnos.any { it.equals(state.activeTurno, ignoreCase = true) } -> state.activeTurno
            turnos.isNotEmpty() -> turnos.first()
            else -> "Sin turno seleccionado"
        }

        return applyCascadeFromTurno(
            state.copy(
                turnos = turnos,
                activeTurno = activeTurno
            )
        )
    }

    /**
     * Fixes the division for the current turno, then the subject.
     */
    private fun applyCascadeFromTurno(state: XqDashboardState): XqDashboardState {
        val turnos = filteredTurnosFor(state)
        val divisiones = filteredDivisionesFor(state)
        val activeDivision = when {
            divisiones.any { it.equals(state.activeDivision, ignoreCase = true) } -> state.activeDivision
            divisiones.isNotEmpty() -> divisiones.first()
            else -> "Sin grado/curso seleccionado"
        }

        return applyCascadeFromDivision(
            state.copy(
                turnos = turnos,
                divisiones = divisiones,
                activeDivision = activeDivision,
            )
        )
    }

    /**
     * Fixes the subject for the current division, then filters the group.
     */
    private fun applyCascadeFromDivision(state: XqDashboardState): XqDashboardState {
        val divisiones = filteredDivisionesFor(state)
        val asignaturas = filteredAsignaturasFor(state)
        val activeMateria = when {
            asignaturas.any { it.equals(state.activeMateria, ignoreCase = true) } -> state.activeMateria
            asignaturas.isNotEmpty() -> asignaturas.first()
            else -> "Sin asignatura seleccionada"
        }

        return withFilteredGroup(
            state.copy(
                divisiones = divisiones,
                asignaturas = asignaturas,
                activeMateria = activeMateria,
            )
        )
    }

    /**
     * Fills student group, stats, grading configuration and collaborative markers from the active
     * selection.
     */
    private fun withFilteredGroup(state: XqDashboardState): XqDashboardState {
        val alumnosFiltrados = filterByActiveGroup(allAlumnos, state)
        // Subject records that belong to a space.
        val asignaturasCreadas = allAsignaturas.filter { it.espacioId != null }
        val asignaturaActiva = asignaturaActiva(state)
        // Without an active subject record the default configuration is shown.
        val configuracionNotas = asignaturaActiva?.configuracionNotas ?: ConfiguracionNotas()

        return state.copy(
            alumnos = alumnosFiltrados,
            configuracionNotas = configuracionNotas,
            courseStats = recalcStats(alumnosFiltrados),
            syncStatusText = "${alumnosFiltrados.size} alumnos en este grupo",
            asignaturasColaborativas = asignaturasCreadas
                .filter { belongsToDivision(it.institucion, it.turno, it.division, null, state.activeInstitucion, state.activeTurno, state.activeDivision, state.instituciones) }
                .map { it.nombre.trim().uppercase(Locale.ROOT) }
                .toSet(),
            institucionesColaborativas = asignaturasCreadas.map { it.institucion.trim().uppercase(Locale.ROOT) }.toSet()
        )
    }

    /**
     * Students of the active division and subject, sorted by surname.
     */
    internal fun filterByActiveGroup(
        alumnos: List<AlumnoRecord>,
        state: XqDashboardState
    ): List<AlumnoRecord> {
        val filtered = alumnos.filter { a ->
            belongsToDivision(a.institucion, a.turno, a.division, a.curso, state.activeInstitucion, state.activeTurno, state.activeDivision, state.instituciones) &&
                a.materia.trim().uppercase(Locale.ROOT) == state.activeMateria.trim().uppercase(Locale.ROOT)
        }
        return sortAlumnosByApellido(filtered)
    }

    /**
     * Sorts by surname, given names, then full name, with an es-AR collator that ignores case and
     * accents.
     */
    internal fun sortAlumnosByApellido(alumnos: List<AlumnoRecord>): List<AlumnoRecord> {
        val collator = java.text.Collator.getInstance(Locale.forLanguageTag("es-AR")).apply {
            strength = java.text.Collator.PRIMARY
        }

        return alumnos.sortedWith(Comparator { a, b ->
            val aParts = extractApellidoNombreParts(a.nombre)
            val bParts = extractApellidoNombreParts(b.nombre)

            val apellidoCmp = collator.compare(aParts.first, bParts.first)
            if (apellidoCmp != 0) apellidoCmp else {
                val nombreCmp = collator.compare(aParts.second, bParts.second)
                if (nombreCmp != 0) nombreCmp else collator.compare(aParts.third, bParts.third)
            }
        })
    }

    // Splits "Apellido, Nombres" into (apellido, nombres, normalized full name).
    private fun extractApellidoNombreParts(rawNombre: String): Triple<String, String, String> {
        // Spaces collapse first: "Pérez,  Ana  María" gives ("Pérez", "Ana María", "Pérez, Ana
        // María"); a name without a comma is all surname.
        val nombre = rawNombre.trim().replace(Regex("\\s+"), " ")
        val commaIndex = nombre.indexOf(',')
        return if (commaIndex != -1) {
            val apellido = nombre.substring(0, commaIndex).trim()
            val nombres = nombre.substring(commaIndex + 1).trim()
            Triple(apellido, nombres, nombre)
        } else {
            val simpleName = nombre
            Triple(simpleName, "", simpleName)
        }
    }

    /**
     * Average attendance, 0.0 for an empty list; students with "S/D" count as without DNI.
     */
    internal fun recalcStats(alumnos: List<AlumnoRecord>): com.valdaro.xq.data.CourseStats {
        val promedio = if (alumnos.isEmpty()) 0.0 else alumnos.map { it.asisTot }.average()
        return com.valdaro.xq.data.CourseStats(
            totalAlumnos = alumnos.size,
            promedioAsistencia = promedio,
            alumnosConDni = alumnos.count { it.dni != "S/D" },
            alumnosSinDni = alumnos.count { it.dni == "S/D" }
        )
    }

    // --- Helpers ---

    internal fun setFeedback(message: String, isError: Boolean = false) {
        // A new message replaces the old one.
        _dashboardState.update {
            it.copy(feedbackMessage = message, isFeedbackError = isError)
        }
    }

    // --- Pizarra por curso ---

    /** The device's id: the session key a student's multiple-choice attempt is bound to. */
    val claveSesionEvaluativos: String get() = sessionRepository.deviceId

    /**
     * El curso pedido (por defecto el del aviso de pizarra, o el activo), pero sólo si
     * su topic está entre los cursos del docente. Para un alumno, siempre null.
     */
    fun cursoParaPizarra(
        state: XqDashboardState,
        solicitado: CursoDestinoOption = state.pizarraCursoAviso
            ?: CursoDestinoOption(state.activeInstitucion, state.activeTurno, state.activeDivision)
    ): CursoDestinoOption? {
        // Students have no teacher course.
        if (state.isAlumnoReadOnly) return null
        val topic = solicitado.topic
        // Returns the teacher's own course with that topic, not the requested object.
        return cursosDelDocente(state).firstOrNull { it.topic == topic }
    }

    // --- Cursos del docente ---

    /**
     * Los destinos de una división o asignatura. Sin turno se usa el activo; sin
     * institución, sale un destino por cada institución del estado. Sin turno ni
     * división resultante, no hay destinos.
     */
    private fun cursosDelDocenteDestinos(
        state: XqDashboardState,
        model: MainScreenViewModel,
        institucion: String,
        turno: String,
        division: String
    ): Sequence<CursoDestinoOption> {
        // Course targets of a division or subject record.
        val turnoRecortado = turno.trim()
        // A blank turno is replaced by the active one.
        val turnoEfectivo : String = if (turnoRecortado.isBlank()) state.activeTurno else turnoRecortado
        val divisionRecortada = division.trim()
        // With turno and division, the record's institution gives one target, or each institution
        // of the state gives one.
        if (turnoEfectivo.isNotBlank() && divisionRecortada.isNotBlank()) return when {
            institucion.isNotBlank() -> sequenceOf<CursoDestinoOption>(CursoDestinoOption(institucion.trim(), turnoEfectivo, divisionRecortada))
            else -> state.instituciones.asSequence()
                .map(model::instLabelOf)
                .map { CursoDestinoOption(it, turnoEfectivo, divisionRecortada) }
        }
        // Otherwise there is no target.
        return emptySequence()
    }

    /** Cursos del docente, a partir de sus divisiones y sus asignaturas. */
    private fun cursosDelDocente(state: XqDashboardState): Sequence<CursoDestinoOption> =
        allDivisiones.asSequence().flatMap {
            // Targets from divisions, then from subjects.
            cursosDelDocenteDestinos(state, this, it.institucion, it.turno, it.nombre)
        } + allAsignaturas.asSequence().flatMap {
            cursosDelDocenteDestinos(state, this, it.institucion, it.turno, it.division)
        }

    /** Docente: todos sus cursos y asignaturas, vayan o no a tener pizarra. Alumno: los suyos. */
    fun cursosDelCalendario(state: XqDashboardState = _dashboardState.value): List<CursoDestinoOption> {
        // A student's calendar courses are their boards' courses.
        if (state.isAlumnoReadOnly) return state.pizarrasAlumno.map { it.curso }
        // A teacher's are deduplicated by clave and sorted by division label.
        return cursosDelDocente(state).distinctBy { it.clave }.sortedBy { it.divisionLabel }.toList()
    }

    /**
     * Curso como "división · Turno X", con el nombre del docente si es una pizarra
     * de alumno y la institución abreviada.
     */
    fun etiquetaDeCurso(curso: CursoDestinoOption): String {
        // Label "division · Turno X", plus the teacher's name for a student's board and the short
        // institution when known.
        val value = _dashboardState.value
        val pizarraId = curso.pizarraId
        val docenteNombre: String? = if (pizarraId != null) {
            val alumno = value.pizarrasAlumno.firstOrNull {
                it.id == pizarraId
            }
            alumno?.docenteNombre
        } else null
        // Null parts are skipped, for example "2do · Turno Tarde · INST".
        return listOfNotNull(
            curso.divisionLabel + " · Turno " + curso.turno,
            docenteNombre,
            institucionCorta(value, curso.institucion)
        ).joinToString(separator = " · ")
    }

    /** Asignaturas de ese curso, ordenadas para un menú. */
    fun asignaturasDeCurso(curso: CursoDestinoOption): List<String> {
        // Subjects of the given course, sorted and without duplicates.
        val materias = cursosDeMaterias(
            _dashboardState.value,
            curso.institucion
        )
        val delCurso = materias.filter {
            // Courses are compared by clave.
            CursoDestinoOption(curso.institucion, it.turno, it.division).clave == curso.clave
        }
        return delCurso.map { it.materia }.distinct().sorted()
    }

    /** Curso activo, si está entre los cursos del docente. */
    private fun cursoActivo(state: XqDashboardState): CursoDestinoOption? = cursoParaPizarra(
        state,
        CursoDestinoOption(state.activeInstitucion, state.activeTurno, state.activeDivision)
    )

    // --- Calendario ---

    fun entrarAlCalendario() {
        // Opens the calendar only for a signed-in user, with no device wait and no sign-out.
        val value = _dashboardState.value
        if (!value.isLoggedIn || value.deviceWaitUntilMillis != null || value.isSigningOut) return
        appContext?.let {
            // The saved show-classes choice, true by default.
            calendario.verClases(it.getSharedPreferences("xq_calendario", 0).getBoolean("ver_clases", true))
        }
        // Teachers get the active course as default; students none.
        calendario.entrar(value.uid, porDefecto = if (value.isAlumnoReadOnly) null else cursoActivo(value))
    }

    /** Desde la pizarra: el calendario abre mostrando lo de ese curso. */
    fun abrirCalendarioDelCurso() {
        // Prepares the open board (student) or the active course (teacher), then opens the
        // calendar.
        val value = _dashboardState.value
        val pizarraCurso : CursoDestinoOption? = if (value.isAlumnoReadOnly) value.pizarraCurso
        else cursoActivo(value)
        if (pizarraCurso != null) calendario.preparar(pizarraCurso)
        selectSection(DashboardSection.CALENDARIO)
    }

    /** Desde un trabajo práctico: el calendario abre en su día, en su curso. */
    fun verTrabajoEnCalendario(tp: TrabajoPracticoRecord) {
        // For a teacher, the TP's course must still be theirs; otherwise the calendar opens
        // without a course.
        val value = _dashboardState.value
        val option : CursoDestinoOption? = if (value.isAlumnoReadOnly) value.pizarraCurso
        else cursoParaPizarra(
            value,
            CursoDestinoOption(
                tp.institucion,
                tp.turno,
                tp.division
            )
        )
        // The due time is turned into a local day by diaLocal.
        calendario.preparar(curso = option, diaLocal(tp.vencimientoMillis))
        selectSection(DashboardSection.CALENDARIO)
    }

    /**
     * Applies the choice and saves it under the keys entrarAlCalendario reads.
     */
    fun verClasesEnCalendario(ver: Boolean) {
        calendario.verClases(ver)
        appContext?.getSharedPreferences("xq_calendario", 0)?.edit()?.putBoolean("ver_clases", ver)?.apply()
    }

    /**
     * Alumno: abre la pizarra de la clase desde el inicio. Docente: va a la pizarra
     * si la clase es de un curso que sigue en su lista.
     */
    fun abrirClaseDesdeCalendario(elemento: ElementoCalendario) {
        // Opens a class from the calendar; entries without a class are ignored.
        val value = _dashboardState.value
        val clase = elemento.clase ?: return
        if (value.isAlumnoReadOnly) {
            // A student must still be on that board.
            val alumno = value.pizarrasAlumno.firstOrNull { it.id == clase.pizarraId }
            if (alumno == null) {
                setFeedback("Ya no estás en esa pizarra.", isError = true)
                return
            }
            // INICIO opens first so the way back leads to the start tab.
            abrirSeccion(DashboardSection.INICIO)
            abrirPizarraAlumno(alumno, tab = 0)
            return
        }
        // A teacher's course is selected when it still exists; otherwise an error is shown.
        if (elegirCursoExistente(value, elemento) != null) selectSection(DashboardSection.PIZARRA)
        else setFeedback("Esa clase es de un curso o asignatura que ya no está en tu lista.", isError = true)
    }

    /**
     * Uploads a file to a course's information and registers it; a failed registration deletes the
     * upload.
     */
    fun subirDocumentoInformacion(uri: Uri, titulo: String, asignatura: String?, onListo: () -> Unit, onError: (String) -> Unit) {
        val state = _dashboardState.value
        val context = appContext
        // Without a context the file cannot be read.
        if (context == null) {
            onError("No se pudo leer el archivo.")
            return
        }
        // Only a course without a board id qualifies.
        val curso = informacion.estado.value.curso?.takeIf { it.pizarraId == null }
        if (state.isAlumnoReadOnly || curso == null) {
            onError("Elegí un curso.")
            return
        }
        viewModelScope.launch {
            // Path of the uploaded object, kept so a later failure can delete it.
            var pathSubido: String? = null
            try {
                val archivo = leerArchivo(context, uri)
                // The quota check uses the file's size in bytes.
                val lectura = archivo.bytes.size.toLong()
                verificarCuota(lectura)
                // The path holds uid, course topic, a fixed folder, the millis and a safe name.
                val path = "documentosAsignaturas/${state.uid}/${curso.topic}/informacion-del-curso/${System.currentTimeMillis()}_${safeFileName(archivo.nombre)}"
                pathSubido = path
                val metadata = StorageMetadata.Builder().setContentType(archivo.mime).build()
                FirebaseStorage.getInstance().reference.child(path).putBytes(archivo.bytes, metadata).await()
                // If registering fails, the uploaded object is deleted and the error passed on.
                informacion.agregarDocumento(path, archivo.nombre, titulo, asignatura, onListo) { e ->
                    // Si no se pudo registrar, se borra el archivo ya subido.
                    viewModelScope.launch {
                        runCatching { FirebaseStorage.getInstance().reference.child(path).delete().await() }
                    }
                    onError(e)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Validation messages are shown as is; storage errors mention the quota; the rest
                // the connection.
                val msg = when {
                    e is IllegalArgumentException || e is IllegalStateException -> e.message ?: "No se pudo subir el archivo."
                    e is StorageException -> "No se pudo subir el archivo: puede que no te alcance el espacio. Revisá tu cuota."
                    else -> "No se pudo subir el archivo. Revisá tu conexión."
                }
                // Deleting a partial upload is best effort.
                pathSubido?.let { try { FirebaseStorage.getInstance().reference.child(it).delete().await() } catch (_: Throwable) {} }
                onError(msg)
            }
        }
    }

    /** Del calendario del alumno: abre la sección Inicio y la pizarra del
        trabajo en su pestaña 1. Del calendario del profe: abre los documentos
        del curso del trabajo. En ambos casos marca el elemento del calendario. */
    fun abrirTrabajoDesdeCalendario(elemento: ElementoCalendario) {
        // Opens a TP from the calendar; entries without a TP are ignored.
        val state = _dashboardState.value
        val trabajo = elemento.trabajo ?: return
        // A student opens the board on its TP tab; a teacher selects the course and opens the TPs
        // tab.
        val ok = if (state.isAlumnoReadOnly) {
            state.pizarrasAlumno.find { it.id == trabajo.pizarraId }?.let { plan ->
                abrirSeccion(DashboardSection.INICIO)
                abrirPizarraAlumno(plan, 1)
                true
            } ?: false
        } else {
            elegirCursoExistente(state, elemento)?.also { nombre ->
                setDocumentosTab(1)
                selectSection(DashboardSection.DOCUMENTOS)
            } != null
        }
        // A course no longer listed gives an error and no highlight.
        if (!ok) {
            setFeedback("Ese trabajo práctico es de un curso que ya no está en tu lista.", true)
            return
        }
        // The calendar entry is highlighted in the TP view.
        _dashboardState.update { it.copy(tpDestacado = elemento.id) }
    }

    /** Busca entre las instituciones el curso del elemento (materia, turno y
        división) y encuadra la vista en él. Devuelve la materia, o null si el
        curso ya no está en la lista. */
    private fun elegirCursoExistente(state: XqDashboardState, elemento: ElementoCalendario): String? {
        // Needs an entry with a course and a clave.
        val entrada = elemento.curso ?: return null
        val clave = entrada.clave ?: return null
        // Subjects are compared after normalizeCoursePart.
        val materia = FcmCourseManager.normalizeCoursePart(elemento.asignatura)
        // Every institution is searched for a course with the same subject and clave.
        state.instituciones.forEach { inscripcion ->
            val inst = instLabelOf(inscripcion)
            val curso = cursosDeMaterias(state, inst).find { c ->
                FcmCourseManager.normalizeCoursePart(c.materia) == materia &&
                    CursoDestinoOption(inst, c.turno, c.division).clave == clave
            } ?: return@forEach
            _dashboardState.update {
                // The cascade may reset the turno, so it is set again together with division and
                // subject.
                val encuadrado = applyCascadeAndFilter(it.copy(activeInstitucion = inst, activeTurno = curso.turno))
                    .copy(activeTurno = curso.turno, activeDivision = curso.division, activeMateria = curso.materia)
                // Runs the subject step again for the new division.
                val filtrado = applyCascadeFromDivision(encuadrado)
                // The list's spelling of the subject is preferred.
                val elegida = filtrado.asignaturas.find { a -> a.equals(curso.materia, ignoreCase = true) }
                    ?: curso.materia
                withFilteredGroup(filtrado.copy(activeMateria = elegida))
            }
            // forEach is inline, so this return leaves the whole function on the first match.
            return curso.materia
        }
        return null
    }

    fun guardarFechaCalendario(formulario: FormularioCalendario, onListo: () -> Unit, onError: (String) -> Unit) {
        // Only signed-in teachers save calendar dates.
        if (!_dashboardState.value.isLoggedIn || _dashboardState.value.isAlumnoReadOnly) return
        // On success the confirmation is shown, then onListo runs.
        calendario.guardar(formulario, { guardarFechaCalendarioDone(formulario, this, onListo) }, onError)
    }

    // This file holds one part of MainScreenViewModel: the course board loading, the scheduled
    // messages, parsing of board resources, FCM course topics and calendar actions. The members
    // below are declared in other parts of the class and are used here:
    // fun navigateBack(): Boolean
    // fun volverAMisPizarras()
    // internal fun setFeedback(message: String, isError: Boolean)
    // fun etiquetaDeCurso(curso: CursoDestinoOption): String?
    // Reports a saved calendar date (general dates go to every course) and then runs the follow-up action.
    private fun guardarFechaCalendarioDone(calendario: FormularioCalendario, model: MainScreenViewModel, function: () -> Unit) {
        // A general date is reported for every course; otherwise the course label is used.
        val destinoTexto = calendario.curso
            ?.takeIf { !calendario.general }
            ?.let { model.etiquetaDeCurso(it) }
            ?: "todos tus cursos"
        // No id means a new date.
        val accion = if (calendario.id == null) "Se agregó" else "Se guardó"
        model.setFeedback("$accion «${calendario.titulo.trim()}» para $destinoTexto.", false)
        function()
    }

    fun eliminarFechaCalendario(elemento: ElementoCalendario) {
        // Only signed-in teachers delete calendar dates.
        if (!_dashboardState.value.isLoggedIn) return
        if (_dashboardState.value.isAlumnoReadOnly) return
        calendario.eliminar(elemento, onListo = {
            setFeedback("Se eliminó «${elemento.titulo}».", false)
        }, onError = { setFeedback(it, true) })
    }

    /**
     * Closes the board and returns to the calendar when it was the previous section.
     */
    fun volverDesdePizarra() {
        volverAMisPizarras()
        if (historialSecciones.lastOrNull() == DashboardSection.CALENDARIO) {
            navigateBack()
        }
    }

    /**
     * Loads the first page of a board, or the next page with loadMore.
     */
    fun loadPizarra(curso: CursoDestinoOption, loadMore: Boolean = false) {
        val current = _dashboardState.value
        // Needs a signed-in user, no device wait and no sign-out.
        if (!current.isLoggedIn || current.deviceWaitUntilMillis != null || current.isSigningOut) return
        // A student may load only their own boards.
        if (current.isAlumnoReadOnly &&
            current.pizarrasAlumno.none { it.id == curso.pizarraId }
        ) {
            return
        }
        val isSameCurso = current.pizarraCurso == curso
        // loadMore needs the same course and no load running.
        if (loadMore && (!isSameCurso || current.isLoadingPizarra)) return
        // loadMore without a cursor means there is no next page.
        val cursor = if (loadMore) current.pizarraCursor ?: return else null
        pizarraJob?.cancel()
        // Own submissions are cancelled only when switching course.
        if (!isSameCurso) ownSubmissionsJob?.cancel()
        // Switching course clears posts, cursor and scheduled messages; a student also loses the
        // old course's documents, TPs and submissions.
        _dashboardState.update {
            it.copy(
                pizarraCurso = curso,
                publicacionesPizarra = if (isSameCurso) it.publicacionesPizarra else emptyList(),
                isLoadingPizarra = true,
                pizarraCursor = if (isSameCurso) it.pizarraCursor else null,
                mensajesProgramados = if (isSameCurso) it.mensajesProgramados else emptyList(),
                errorProgramados = isSameCurso && it.errorProgramados,
                documentosAsignaturas = if (current.isAlumnoReadOnly && !isSameCurso) {
                    emptyList()
                } else {
                    it.documentosAsignaturas
                },
                trabajosPracticos = if (current.isAlumnoReadOnly && !isSameCurso) {
                    emptyList()
                } else {
                    it.trabajosPracticos
                },
                entregasPropias = if (current.isAlumnoReadOnly && !isSameCurso) {
                    emptyMap()
                } else {
                    it.entregasPropias
                },
                erroresEntregasPropias = if (current.isAlumnoReadOnly && !isSameCurso) {
                    emptySet()
                } else {
                    it.erroresEntregasPropias
                }
            )
        }
        // Scheduled messages load only for teachers and only on the first page.
        if (!current.isAlumnoReadOnly && !loadMore) cargarProgramados(curso)
        pizarraJob = viewModelScope.launch {
            // Read-only students also get the board's documents and TPs, and their own
            // submissions; teachers get one page of posts after the cursor.
            loadPizarraRequest(curso, cursor, current, loadMore)
        }
    }

    /**
     * Loads scheduled messages with the owner uid captured now.
     */
    private fun cargarProgramados(curso: CursoDestinoOption) {
        val ownerUid = _dashboardState.value.uid
        programadosJob?.cancel()
        programadosJob = viewModelScope.launch {
            cargarProgramados(curso, ownerUid)
        }
    }

    /**
     * A load is still current when the uid and the open course are both unchanged.
     */
    internal fun cargarProgramadosVigente(
        ownerUid: String?,
        curso: CursoDestinoOption,
        state: XqDashboardState
    ): Boolean = state.uid == ownerUid && state.pizarraCurso == curso

    /**
     * Publishes, deletes or reschedules a scheduled message, one at a time.
     */
    fun gestionarProgramado(id: String, accion: String, publicarEnMillis: Long? = null) {
        val current = _dashboardState.value
        if (!current.isLoggedIn || current.isAlumnoReadOnly || current.programadoEnProceso != null) return
        // Rescheduling needs a time more than 60 seconds ahead.
        if (
            accion == "reprogramar" &&
            !fechaProgramadaValida(publicarEnMillis)
        ) {
            setFeedback("La fecha de publicación programada debe ser futura.", true)
            return
        }
        // The id in progress blocks other actions.
        _dashboardState.update {
            it.copy(programadoEnProceso = id)
        }
        viewModelScope.launch {
            gestionarProgramadoMensaje(this@MainScreenViewModel, id, accion, publicarEnMillis, current)
        }
    }

    /**
     * Items without an id are skipped, and TPs also need a due date.
     */
    internal fun parseRecursosPizarra(
        result: Map<*, *>?
    ): Pair<List<DocumentoAsignaturaRecord>, List<TrabajoPracticoRecord>> {
        // A missing list reads as empty.
        val documentos = (result?.get("documentos") as? List<*> ?: emptyList<Any?>())
            .mapNotNull { raw ->
                val map = raw as? Map<*, *> ?: return@mapNotNull null
                DocumentoAsignaturaRecord(
                    id = map["id"] as? String ?: return@mapNotNull null,
                    ownerUid = map["ownerUid"] as? String ?: "",
                    docenteNombre = map["docenteNombre"] as? String ?: "Docente",
                    institucion = map["institucion"] as? String ?: "",
                    turno = map["turno"] as? String ?: "",
                    division = map["division"] as? String ?: "",
                    asignatura = map["asignatura"] as? String ?: "",
                    cursoKey = map["cursoKey"] as? String ?: "",
                    titulo = map["titulo"] as? String ?: "",
                    fileName = map["fileName"] as? String ?: "",
                    contentType = map["contentType"] as? String ?: "",
                    sizeBytes = (map["sizeBytes"] as? Number)?.toLong() ?: 0L,
                    storagePath = map["storagePath"] as? String ?: "",
                    downloadUrl = map["downloadUrl"] as? String ?: "",
                    createdAt = map["createdAt"] as? String ?: ""
                )
            }
            .sortedByDescending { it.createdAt }
        // TPs are sorted by due date; documents by createdAt, descending.
        val trabajosPracticos = (result?.get("trabajosPracticos") as? List<*> ?: emptyList<Any?>())
            .mapNotNull { raw ->
                val map = raw as? Map<*, *> ?: return@mapNotNull null
                // "publicado" is true unless explicitly false.
                TrabajoPracticoRecord(
                    id = map["id"] as? String ?: return@mapNotNull null,
                    ownerUid = map["ownerUid"] as? String ?: "",
                    docenteNombre = map["docenteNombre"] as? String ?: "Docente",
                    institucion = map["institucion"] as? String ?: "",
                    turno = map["turno"] as? String ?: "",
                    division = map["division"] as? String ?: "",
                    asignatura = map["asignatura"] as? String ?: "",
                    titulo = map["titulo"] as? String ?: "",
                    consigna = map["consigna"] as? String ?: "",
                    vencimientoMillis = parseIsoMillis(map["vencimiento"] as? String) ?: return@mapNotNull null,
                    publicado = map["publicado"] != false,
                    publicarEnMillis = parseIsoMillis(map["publicarEn"] as? String) ?: 0L,
                    archivoNombre = map["archivoNombre"] as? String,
                    archivoUrl = map["archivoUrl"] as? String,
                    archivoStoragePath = map["archivoStoragePath"] as? String,
                    createdAt = map["createdAt"] as? String ?: "",
                    entregaCerrada = map["entregaCerrada"] == true,
                    entregaConFotos = map["entregaConFotos"] == true
                )
            }
            .sortedBy { it.vencimientoMillis }
        return documentos to trabajosPracticos
    }

    /**
     * Reads the topics this device is subscribed to.
     */
    fun refreshSubscribedTopics(context: Context) {
        val subscribedTopics = FcmCourseManager.getSubscribedTopics(context)
        _dashboardState.update { it.copy(subscribedCourseTopics = subscribedTopics) }
    }

    /**
     * Subscribes or unsubscribes the course topic in the background.
     */
    fun toggleCourseFcmSubscription(context: Context, curso: CursoDestinoOption, subscribe: Boolean) {
        viewModelScope.launch {
            toggleCourseFcmSubscription(curso, context, subscribe)
        }
    }

    // Publicación en pizarra (docentes) vía publicarMensajeCurso. Con publicarEnMillis la publicación
    // queda programada para esa fecha.
    fun publishCourseMessage(titulo: String, cuerpo: String, curso: CursoDestinoOption, publicarEnMillis: Long?, onSuccess: () -> Unit) {
        // Only teachers publish.
        val state = _dashboardState.value
        if (state.isAlumnoReadOnly) { setFeedback("La publicación en la pizarra está habilitada para docentes.", isError = true); return }
        // A publication already running is not repeated.
        if (!state.isLoggedIn || state.isPublishingMessage) return
        val cleanTitulo = titulo.trim()
        val cleanCuerpo = cuerpo.trim()
        if (cleanTitulo.isBlank() || cleanCuerpo.isBlank()) { setFeedback("Completa el título y el mensaje.", isError = true); return }
        // A scheduled time must be more than 60 seconds ahead.
        if (publicarEnMillis != null && !fechaProgramadaValida(publicarEnMillis)) {
            setFeedback("La fecha de publicación programada debe ser futura.", isError = true); return
        }
        // The board must be open on that same course.
        if (state.activeSection != DashboardSection.PIZARRA || cursoParaPizarra(state) != curso) {
            setFeedback("Volvé a abrir la pizarra del curso para publicar.", isError = true); return
        }
        val uid = state.uid
        viewModelScope.launch {
            // The flag is raised inside the coroutine.
            _dashboardState.update { it.copy(isPublishingMessage = true) }
            try {
                // One course in the payload; a null publicarEn means immediate publication.
                val data = hashMapOf(
                    "publicarEn" to publicarEnMillis,
                    "titulo" to cleanTitulo,
                    "cuerpo" to cleanCuerpo,
                    "cursos" to listOf(hashMapOf("institucion" to curso.institucion, "turno" to curso.turno, "division" to curso.division))
                )
                val result = Firebase.functions("us-central1").getHttpsCallable("publicarMensajeCurso").call(data).await()
                val map = result.data as? Map<*, *>
                // After an account change the answer is ignored.
                if (_dashboardState.value.uid != uid) return@launch
                // Accepted entries come from "programados" when scheduled, else "publicados".
                val aceptados = (map?.get(if (publicarEnMillis != null) "programados" else "publicados") as? List<*>).orEmpty()
                // Text of the first error, when the server gave one.
                val rechazo = ((map?.get("errores") as? List<*>)?.firstOrNull() as? Map<*, *>)?.get("error") as? String
                if (aceptados.isEmpty()) {
                    setFeedback(rechazo ?: "No se pudo publicar en la pizarra.", isError = true)
                } else {
                    setFeedback(
                        if (publicarEnMillis == null) "Publicación agregada a la pizarra."
                        else "Se programó para el ${formatFechaHora(publicarEnMillis)}.",
                        isError = false
                    )
                    val current = _dashboardState.value
                    // Reloads the board only if it is still open on the same course.
                    if (current.activeSection == DashboardSection.PIZARRA && cursoParaPizarra(current) == curso) {
                        loadPizarra(curso)
                    }
                    onSuccess()
                }
            } catch (error: Exception) {
                if (_dashboardState.value.uid == uid) setFeedback(error.message ?: "No se pudo publicar en la pizarra.", isError = true)
            } finally {
                // The flag is cleared only for the same account.
                _dashboardState.update { if (it.uid == uid) it.copy(isPublishingMessage = false) else it }
            }
        }
    }

    /**
     * Deletes a board post; students cannot.
     */
    fun deleteCourseMessage(mensajeId: String) {
        val state = _dashboardState.value
        if (state.isAlumnoReadOnly || !state.isLoggedIn) return
        viewModelScope.launch {
            deleteCourseMessage(mensajeId, state)
        }
    }

    /**
     * Sends a direct message to an email address.
     */
    fun sendDirectMessage(email: String, titulo: String, cuerpo: String, onSuccess: () -> Unit) {
        val state = _dashboardState.value
        if (!state.isLoggedIn || state.isSendingDirectMessage) return
        // The email is trimmed and lowercased.
        val cleanEmail = email.trim().lowercase(Locale.ROOT)
        val cleanTitulo = titulo.trim()
        val cleanCuerpo = cuerpo.trim()
        if (!correoValido(cleanEmail)) {
            setFeedback("Ingresá un correo electrónico válido.", isError = true); return
        }
        // Subject 1 to 150 and body 1 to 2000 characters after trimming.
        if (cleanTitulo.isEmpty() || cleanTitulo.length > 150 || cleanCuerpo.isEmpty() || cleanCuerpo.length > 2000) {
            setFeedback("Escribí un asunto de hasta 150 caracteres y un mensaje de hasta 2000.", isError = true); return
        }
        // El mismo borrador reutiliza el requestId; uno nuevo solo si cambia el contenido.
        val draft = listOf(cleanEmail, cleanTitulo, cleanCuerpo)
        // A changed draft gets a new request id; retrying the same draft reuses it.
        if (directMessageDraft != draft) {
            directMessageDraft = draft
            directMessageRequestId = UUID.randomUUID().toString()
        }
        // Always set by this call or an earlier one.
        val requestId = directMessageRequestId ?: error("Required value was null.")
        _dashboardState.update { it.copy(isSendingDirectMessage = true) }
        // The send runs with the request id.
        directMessageJob = viewModelScope.launch {
            sendDirectMessage(cleanEmail, cleanTitulo, cleanCuerpo, requestId, onSuccess, state)
        }
    }

    /**
     * Teachers the student may write to, one entry per teacher uid.
     */
    fun docentesHabilitados(): List<Pair<String, String>> =
        _dashboardState.value.pizarrasAlumno
            .filter { it.puedeEscribir && it.docenteUid.isNotEmpty() }
            .distinctBy { it.docenteUid }
            .map { it.docenteUid to it.docenteNombre }

    // ---- Mensajería directa con los docentes habilitados (alumno) ----

    fun sendMessageToDocente(
        docenteUid: String,
        titulo: String,
        cuerpo: String,
        onSuccess: () -> Unit,
    ) {
        // Students only, one send at a time.
        val s = _dashboardState.value
        if (!s.isLoggedIn || s.isSendingDirectMessage || !s.isAlumnoReadOnly) return
        val asunto = titulo.trim()
        val texto = cuerpo.trim()
        // The teacher must still be enabled.
        val docente = docentesHabilitados().find { it.first == docenteUid }
        if (docente == null) {
            setFeedback("Tu docente todavía no te habilitó para escribirle.", isError = true)
            return
        }
        if (asunto.isBlank() || asunto.length > 150 || texto.isBlank() || texto.length > 2000) {
            setFeedback("Escribí un asunto de hasta 150 caracteres y un mensaje de hasta 2000.", isError = true)
            return
        }
        // El mismo ID se reutiliza al reintentar el MISMO envío; cambiar destinatario,
        // asunto o cuerpo significa un mensaje nuevo.
        val draftKey = listOf(docenteUid, asunto, texto)
        // Same draft rule as sendDirectMessage.
        if (directMessageDraft != draftKey) {
            directMessageDraft = draftKey
            directMessageRequestId = UUID.randomUUID().toString()
        }
        // Always set above or by an earlier call.
        val requestId = checkNotNull(directMessageRequestId)

        _dashboardState.update { state ->
            state.copy(isSendingDirectMessage = true)
        }
        directMessageJob = viewModelScope.launch {
            sendMessageToDocenteCoroutine(docenteUid, asunto, texto, requestId, onSuccess, s)
        }
    }

    // ---- Lectura y borrado de mensajes directos ----

    fun markDirectMessageRead(id: String) = updateDirectMessage(id, deleted = false)

    /**
     * Deleting works for any message.
     */
    fun deleteDirectMessage(id: String) = updateDirectMessage(id, deleted = true)

    private fun updateDirectMessage(id: String, deleted: Boolean) {
        val s = _dashboardState.value
        if (!s.isLoggedIn) return
        // El borrado vale para cualquier mensaje, pero marcar leído solo tiene sentido
        // sobre lo recibido por vos y todavía no leído.
        val msg = s.mensajesDirectos.find { it.id == id } ?: return
        // Marking read applies only to an unread received message.
        if (!deleted && (msg.leido || msg.direccion != "recibido")) return

        // The inbox listener shows the change once it is stored.
        viewModelScope.launch {
            runDirectMessageUpdate(s, id, deleted)
        }
    }

    // Completa el paso de bienvenida: valida el usuario conectado y el rol elegido,
    // guarda el perfil inicial en segundo plano e inicia la sesión del rol.
    fun completarBienvenida(rol: String, apellidoYNombre: String, dni: String) {
        // Completes the welcome step for the signed-in account.
        val state = _dashboardState.value
        // Only for the account on screen.
        val currentUser = getAuth()?.currentUser?.takeIf { it.uid == state.uid } ?: return
        // A running profile job blocks a second save.
        if (profileJob?.isActive == true) return
        if (state.isAuthenticating) return
        // The role must be one of OPCIONES_ROL's keys.
        if (rol !in OPCIONES_ROL.map { it.clave }) return

        // Los datos del perfil de alumno solo se validan y guardan cuando el rol
        // elegido es «alumno».
        val datosAlumno = if (rol == "alumno") {
            // The name is read from "Apellido, Nombre"; without one an error is shown.
            val base = state.datosPerfil.conApellidoYNombre(apellidoYNombre)
            if (base == null || !base.nombreRegistrado) {
                setFeedback("Ingresá tu apellido y nombre separados por una coma.", isError = true)
                return
            }
            // A DNI already in the profile wins over the typed one.
            val dniFinal = normalizarDniDeCuenta(base.dni) ?: normalizarDniDeCuenta(dni)
            if (dniFinal == null) {
                setFeedback("Ingresá un DNI de 7 a 9 dígitos.", isError = true)
                return
            }
            base.copy(dni = dniFinal)
        } else null

        // El nombre visible de la cuenta se limita a 200 caracteres.
        val nombreDeCuenta = currentUser.displayName?.trim()?.take(200)

        // The busy flag blocks a second tap until finally clears it.
        _dashboardState.update {
            it.copy(
                isAuthenticating = true,
                feedbackMessage = null,
            )
        }

        // El guardado corre en segundo plano; el trabajo queda en profileJob para no
        // lanzar otro mientras siga activo.
        profileJob = viewModelScope.launch {
            try {
                val uid = currentUser.uid
                val email = currentUser.email ?: ""
                // Saves only missing fields and returns the stored role.
                val rolGuardado = guardarPerfilInicial(
                    uid = uid,
                    email = email,
                    nombreDeCuenta = nombreDeCuenta,
                    rol = rol,
                    datosAlumno = datosAlumno,
                )
                // Para alumnos, el dispositivo se activa antes de iniciar la sesión del rol.
                if (rolGuardado == "alumno") {
                    // A student activates this phone first.
                    try {
                        val resultado = sessionRepository.activateThisDevice(rolGuardado)
                        applyActivation(uid, resultado)
                        // In a wait, data loads when the wait ends.
                        if (resultado.enEspera) {
                            // Queda pendiente una nueva lectura de los datos de sesión.
                            sessionDataLoaded = false
                            return@launch
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Un fallo al activar el dispositivo no impide cargar el perfil.
                    }
                }
                // The profile is reread from the server; an account change stops here.
                val perfilConfirmado = loadAccountProfile(uid) ?: return@launch
                // Mientras haya una espera de dispositivo en curso, la sesión del rol
                // no se inicia.
                if (_dashboardState.value.deviceWaitUntilMillis == null) {
                    // The role session starts only outside a wait.
                    startRoleSession(uid, perfilConfirmado)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The failure is logged.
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

    /**
     * Saves profile data and, on first acceptance, the terms.
     */
    fun guardarDatosPerfil(datos: DatosPerfil, aceptaTerminos: Boolean) {
        val state = _dashboardState.value
        // Only for the account on screen.
        val firebaseUser = auth?.currentUser?.takeIf { it.uid == state.uid } ?: return
        // Not while saving or before a role exists.
        if (state.isSavingProfile || state.userRole.isBlank()) return

        // Terms count only when not yet accepted.
        val shouldAcceptTerms = aceptaTerminos && !state.terminosAceptados
        // Unchanged data without new terms means no save.
        if (datos == state.datosPerfil && !shouldAcceptTerms) return

        // The acceptance time is taken now.
        val acceptedAt = ahoraIso()
        val authDisplayName = firebaseUser.displayName
        _dashboardState.update { it.copy(isSavingProfile = true) }
        // The save runs in the profile job.
        profileJob = viewModelScope.launch {
            guardarDatosPerfil(firebaseUser, this@MainScreenViewModel, state, datos, shouldAcceptTerms, acceptedAt, authDisplayName)
        }
    }

    /**
     * The photo's fixed storage path for a uid.
     */
    internal fun referenciaFotoPerfil(uid: String): StorageReference =
        FirebaseStorage.getInstance().reference.child("fotosPerfil/$uid/avatar.jpg")

    /**
     * Loads the photo unless the account changed or a photo job runs.
     */
    private fun cargarFotoPerfil(uid: String) {
        if (auth?.currentUser?.uid != uid || profilePhotoJob?.isActive == true) return

        profilePhotoJob = viewModelScope.launch {
            try {
                val bytes = try {
                    // The download may take at most 15 seconds.
                    withTimeout(15_000) { cargarFotoPerfilFoto(uid) }
                } catch (error: StorageException) {
                    // A user without an uploaded photo simply has no avatar.
                    if (error.errorCode != StorageException.ERROR_OBJECT_NOT_FOUND) throw error
                    // An object not found means no photo.
                    null
                }
                // Applied only for the same account.
                _dashboardState.update { current ->
                    if (current.uid == uid) current.copy(fotoPerfil = bytes) else current
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Other failures are only logged.
                Log.w("Nandu", "No se pudo cargar la foto de perfil", error)
            }
        }
    }

    // This file shows part of the MainScreenViewModel class. This part holds the routine that saves
    // or clears the user's profile photo in the background, and the helpers that check whether the
    // active course resource belongs to the user and list the active subject's documents.
    // Used here, declared in other parts:
    //   internal fun getAuth(): FirebaseAuth?
    //   private fun activeGroupEspacio(state: XqDashboardState): String?
    //   internal fun setFeedback(message: String, isError: Boolean)
    //   internal fun referenciaFotoPerfil(uid: String): StorageReference
    fun guardarFotoPerfil(foto: ByteArray?) {
        // Saves or removes the profile photo.
        val estadoActual = _dashboardState.value
        val uid = estadoActual.uid
        if (getAuth()?.currentUser?.uid != uid) return
        if (estadoActual.isUpdatingProfilePhoto || estadoActual.userRole.isBlank()) return
        // A photo must be 1 byte to 1 MiB.
        if (foto != null && foto.size !in 1..PROFILE_PHOTO_MAX_BYTES) return

        // A new photo shows at once; a removal keeps the photo until it succeeds.
        _dashboardState.update {
            it.copy(
                fotoPerfil = foto ?: it.fotoPerfil,
                isUpdatingProfilePhoto = true
            )
        }

        profilePhotoJob = viewModelScope.launch {
            try {
                val documento = referenciaFotoPerfil(uid)
                // A null photo removes the stored one.
                val guardada = withTimeoutOrNull(45_000L) { guardarFotoPerfilGuardada(foto, documento) }
                // A timeout gives null and a failed save false; both become a failure.
                if (guardada != true) {
                    throw IllegalStateException("Se agotó el tiempo para actualizar la foto de perfil.")
                }
                // Nothing is shown for another account.
                if (_dashboardState.value.uid != uid) return@launch
                _dashboardState.update {
                    it.copy(fotoPerfil = foto)
                }
                setFeedback(
                    if (foto == null) "Quitaste tu foto de perfil." else "Guardamos tu foto de perfil.",
                    false
                )
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                Log.w("Nandu", "No se pudo actualizar la foto de perfil", ex)
                if (_dashboardState.value.uid != uid) return@launch
                // The earlier photo is restored.
                _dashboardState.update {
                    it.copy(fotoPerfil = estadoActual.fotoPerfil)
                }
                setFeedback(
                    "No pudimos actualizar la foto. Volvé a intentarlo.",
                    true
                )
            } finally {
                // The busy flag is cleared only for the same account.
                _dashboardState.update {
                    if (it.uid == uid) it.copy(isUpdatingProfilePhoto = false) else it
                }
            }
        }
    }

    /**
     * The photo limit is 1024 × 1024 bytes, one MiB.
     */
    private companion object {
        /** Tamano maximo permitido para la foto de perfil. */
        const val PROFILE_PHOTO_MAX_BYTES = 1024 * 1024
    }

    /**
     * Whether the teacher may add resources to the active course.
     */
    fun isActiveCourseResourceOwner(): Boolean {
        val state = _dashboardState.value
        if (!state.isLoggedIn || state.isAlumnoReadOnly) return false
        // A personal subject counts as owned.
        val espacioId = activeGroupEspacio(state) ?: return true
        // An unknown space also counts as owned.
        return state.espacios
            .firstOrNull { it.id == espacioId }
            ?.let { it.ownerUid == state.uid }
            ?: true
    }

    /**
     * Documents of the active subject, compared with normalizeCoursePart.
     */
    fun activeSubjectDocuments(): List<DocumentoAsignaturaRecord> {
        val state = _dashboardState.value
        if (state.activeMateria.equals("Sin asignatura seleccionada", ignoreCase = true)) {
            return emptyList()
        }

        val institucion = FcmCourseManager.normalizeCoursePart(state.activeInstitucion)
        val turno = FcmCourseManager.normalizeCoursePart(state.activeTurno)
        val division = FcmCourseManager.normalizeCoursePart(state.activeDivision)
        val asignatura = FcmCourseManager.normalizeCoursePart(state.activeMateria)

        return state.documentosAsignaturas.filter { documento ->
            FcmCourseManager.normalizeCoursePart(documento.institucion) == institucion &&
                FcmCourseManager.normalizeCoursePart(documento.turno) == turno &&
                FcmCourseManager.normalizeCoursePart(documento.division) == division &&
                FcmCourseManager.normalizeCoursePart(documento.asignatura) == asignatura
        }
    }

    /**
     * Uploads a document for the active subject, optionally scheduled.
     */
    fun uploadSubjectDocument(
        context: Context,
        fileUri: Uri,
        customTitle: String,
        onSuccess: () -> Unit,
        publicarEnMillis: Long? = null
    ) {
        val state = _dashboardState.value

        // A scheduled time must be more than 60 seconds ahead.
        if (publicarEnMillis != null && publicarEnMillis <= System.currentTimeMillis() + 60_000) {
            setFeedback("La fecha de publicación programada debe ser futura.", true)
            return
        }
        if (!isActiveCourseResourceOwner()) {
            setFeedback("Solo el docente dueño del recurso (grado/curso) puede subir documentos.", true)
            return
        }
        if (state.activeMateria.equals("Sin asignatura seleccionada", ignoreCase = true)) {
            setFeedback("Selecciona una asignatura primero.", true)
            return
        }

        viewModelScope.launch {
            _dashboardState.update { it.copy(isUploadingDocument = true) }
            try {
                // The display name from the content resolver, "documento" if unknown.
                val resolver = context.contentResolver
                val originalName = resolver.query(fileUri, null, null, null, null)?.use { cursor ->
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
                } ?: "documento"
                // leerArchivo refuses an empty file or one over 20 MB with "El archivo debe pesar
                // entre 1 byte y 20 MB."
                val archivo = leerArchivo(context, fileUri)
                val contentType = archivo.mime
                val bytes = archivo.bytes
                // Control de espacio antes de subir el archivo.
                val quota = try {
                    // A failed quota read becomes a retry message.
                    fetchStorageQuota()
                } catch (e: Exception) {
                    throw IllegalStateException(
                        "No se pudo verificar tu espacio disponible. Intenta nuevamente."
                    )
                }
                // The latest quota is stored even if the file is refused.
                _dashboardState.update { it.copy(storageQuota = quota) }
                if (!quota.permite(bytes.size.toLong())) {
                    throw IllegalArgumentException(
                        "No hay espacio suficiente: el archivo pesa " +
                            formatStorageBytes(bytes.size.toLong()) + " y te quedan " +
                            formatStorageBytes(quota.disponibleBytes) + " de " +
                            formatStorageBytes(quota.limitBytes) +
                            ". Elimina documentos que ya no uses para liberar espacio."
                    )
                }
                // Characters other than letters, digits, dot, underscore and dash become "_", cut
                // to 180.
                val safeName = originalName.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(180)
                // The course key is the course's FCM topic.
                val cursoKey = FcmCourseManager.buildCourseTopic(
                    state.activeInstitucion,
                    state.activeTurno,
                    state.activeDivision
                )
                // Runs of other characters become "-", with "asignatura" for an empty result.
                val materiaKey = FcmCourseManager.normalizeCoursePart(state.activeMateria)
                    .replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "asignatura" }
                // Path: uid, course key, subject key, millis and safe name.
                val path = "documentosAsignaturas/${state.uid}/$cursoKey/$materiaKey/${System.currentTimeMillis()}_$safeName"
                val storageRef = FirebaseStorage.getInstance().reference.child(path)
                storageRef.putBytes(bytes).await()
                // The download URL is stored with the document.
                val downloadUrl = storageRef.downloadUrl.await().toString()
                val now = ahoraIso()
                val title = customTitle.trim().ifBlank { originalName }.take(200)
                // Text fields are cut to fixed lengths.
                val docData = hashMapOf(
                    "ownerUid" to state.uid,
                    "docenteNombre" to state.docenteNombre.take(200),
                    "institucion" to state.activeInstitucion.take(300),
                    "turno" to state.activeTurno.take(200),
                    "division" to state.activeDivision.take(200),
                    "asignatura" to state.activeMateria.take(300),
                    "cursoKey" to cursoKey,
                    "titulo" to title,
                    "fileName" to originalName.take(260),
                    "contentType" to contentType.take(150),
                    "sizeBytes" to bytes.size,
                    "storagePath" to path,
                    "downloadUrl" to downloadUrl,
                    "createdAt" to now,
                    "publicado" to (publicarEnMillis == null),
                    "publicarEn" to publicacionValue(publicarEnMillis),
                    "notificado" to false
                )
                // The document gets an automatic id.
                val docRef = FirebaseFirestore.getInstance("default")
                    .collection("documentosAsignaturas")
                    .add(docData)
                    .await()
                // Only immediate documents notify now.
                if (publicarEnMillis == null) {
                    pedirAvisoPublicacion("documento", docRef.id)
                }
                setFeedback(
                    if (publicarEnMillis == null) {
                        "Documento \"$title\" publicado. Se avisó a los alumnos del curso."
                    } else {
                        "Documento \"$title\" cargado. Se publicará y avisará a los alumnos el ${formatFechaHora(publicarEnMillis)}."
                    },
                    false
                )
                onSuccess()
                // The quota refreshes after 3 seconds.
                refreshStorageQuota(delayMillis = 3000)
            } catch (e: Exception) {
                val msg = e.message ?: "No se pudo subir el documento a Firebase Storage."
                setFeedback(msg, true)
            } finally {
                _dashboardState.update { it.copy(isUploadingDocument = false) }
            }
        }
    }

    internal fun publicacionValue(publicarEnMillis: Long?): Any =
        publicarEnMillis?.let { Timestamp(Date(it)) } ?: FieldValue.serverTimestamp()

    internal fun pedirAvisoPublicacion(tipo: String, id: String) {
        viewModelScope.launch {
            // Un fallo del aviso se ignora.
            runCatching {
                FirebaseFunctions.getInstance()
                    .getHttpsCallable("pedirAvisoPublicacion")
                    .call(mapOf("tipo" to tipo, "id" to id))
                    .await()
            }
        }
    }

    private fun sameCourse(
        inst: String,
        turno: String,
        division: String,
        state: XqDashboardState
    ): Boolean =
        FcmCourseManager.normalizeCoursePart(inst) ==
            FcmCourseManager.normalizeCoursePart(state.activeInstitucion) &&
            FcmCourseManager.normalizeCoursePart(turno) ==
            FcmCourseManager.normalizeCoursePart(state.activeTurno) &&
            FcmCourseManager.normalizeCoursePart(division) ==
            FcmCourseManager.normalizeCoursePart(state.activeDivision)

    fun activeSubjectTps(): List<TrabajoPracticoRecord> {
        val state = _dashboardState.value
        if (state.activeMateria.equals("Sin asignatura seleccionada", true)) return emptyList()
        val subject = FcmCourseManager.normalizeCoursePart(state.activeMateria)
        return state.trabajosPracticos.filter {
            sameCourse(it.institucion, it.turno, it.division, state) &&
                FcmCourseManager.normalizeCoursePart(it.asignatura) == subject
        }
    }

    internal fun horaServidor(horaLocal: Long = System.currentTimeMillis()): Long =
        horaLocal + serverOffsetMillis

    fun pendingTpsAlumno(): List<TrabajoPracticoRecord> {
        val state = _dashboardState.value
        if (!state.isAlumnoReadOnly) return emptyList()
        val now = horaServidor()
        return state.trabajosPracticos.filter {
            it.entregaHabilitada(now) &&
                state.entregasPropias.containsKey(it.id) &&
                state.entregasPropias[it.id] == null
        }
    }

    internal fun parseEntrega(d: DocumentSnapshot) = EntregaTpRecord(
        alumnoUid = d.getString("alumnoUid") ?: d.id,
        alumnoNombre = d.getString("alumnoNombre") ?: "Alumno",
        fileName = d.getString("fileName").orEmpty(),
        sizeBytes = d.getLong("sizeBytes") ?: 0L,
        storagePath = d.getString("storagePath").orEmpty(),
        entregadoAtMillis = d.getTimestamp("entregadoAt")?.toDate()?.time ?: 0L,
        tarde = d.getBoolean("tarde") ?: false,
        archivos = parseArchivosEntregaTp(d.get("archivos"))
    )

    internal fun parseEntrega(d: Map<*, *>) = EntregaTpRecord(
        alumnoUid = (d["alumnoUid"] as? String).orEmpty(),
        alumnoNombre = (d["alumnoNombre"] as? String) ?: "Alumno",
        fileName = (d["fileName"] as? String).orEmpty(),
        sizeBytes = (d["sizeBytes"] as? Number)?.toLong() ?: 0L,
        storagePath = (d["storagePath"] as? String).orEmpty(),
        entregadoAtMillis = parseIsoMillis(d["entregadoAt"] as? String) ?: 0L,
        tarde = d["tarde"] == true,
        archivos = parseArchivosEntregaTp(d["archivos"])
    )

    /**
     * Lee el array `archivos` de una entrega. Tolerante: una entrada mal
     * formada se descarta sin romper el resto; un campo ausente se trata como lista vacía.
     */
    private fun parseArchivosEntregaTp(raw: Any?): List<ArchivoEntregaTp> =
        (raw as? List<*>).orEmpty().mapNotNull { item ->
            val m = item as? Map<*, *>
            val fileName = m?.get("fileName") as? String
            val contentType = m?.get("contentType") as? String
            val sizeBytes = m?.get("sizeBytes") as? Number
            val storagePath = m?.get("storagePath") as? String
            val downloadUrl = m?.get("downloadUrl") as? String
            if (m == null || fileName == null || contentType == null || sizeBytes == null ||
                storagePath == null || downloadUrl == null
            ) null
            else ArchivoEntregaTp(
                fileName = fileName,
                contentType = contentType,
                sizeBytes = sizeBytes.toLong(),
                storagePath = storagePath
            )
        }

    internal fun loadEntregasPropias(
        uid: String,
        curso: CursoDestinoOption,
        tps: List<TrabajoPracticoRecord>
    ) {
        val state = _dashboardState.value
        if (state.uid != uid || state.pizarraCurso != curso) return
        val pendientes = tps.filterNot { state.entregasPropias.containsKey(it.id) }
        if (pendientes.isEmpty()) return
        ownSubmissionsJob?.cancel()
        ownSubmissionsJob = viewModelScope.launch {
            pendientes.forEach { tp ->
                if (!isActive) return@launch
                val resultado = runCatching {
                    val snapshot = FirebaseFirestore.getInstance("default")
                        .collection("trabajosPracticos")
                        .document(tp.id)
                        .collection("entregas")
                        .document(uid)
                        .get()
                        .await()
                    // A missing document becomes null and is stored as "no submission". A failed
                    // read stores nothing, so a later call looks this TP up again.
                    if (snapshot.exists()) parseEntrega(snapshot) else null
                }
                if (!isActive) return@launch
                val entrega = resultado.getOrElse { return@forEach }
                _dashboardState.update { current ->
                    if (current.uid != uid || current.pizarraCurso != curso) {
                        current
                    } else {
                        current.copy(entregasPropias = current.entregasPropias + (tp.id to entrega))
                    }
                }
            }
        }
    }

    internal suspend fun leerArchivo(
        context: Context,
        uri: Uri,
        limite: Int = 20 * 1024 * 1024,
        mensajeLimite: String = "El archivo debe pesar entre 1 byte y 20 MB."
    ): ArchivoLeido = withContext(Dispatchers.IO) {
            val contentResolver = context.contentResolver
            val maxReadBytes = limite + 1
            val bytes = contentResolver.openInputStream(uri)?.use { input ->
                val data = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var totalRead = 0
                while (totalRead < maxReadBytes) {
                    val read = input.read(buffer, 0, minOf(buffer.size, maxReadBytes - totalRead))
                    // Corta la copia si la corrutina se cancela.
                    coroutineContext.ensureActive()
                    if (read == -1) break
                    data.write(buffer, 0, read)
                    totalRead += read
                }
                data.toByteArray()
            } ?: error("No pudimos leer el archivo seleccionado.")
            if (bytes.isEmpty() || bytes.size > limite) {
                error(mensajeLimite)
            }
            val fileName = contentResolver
                .query(
                    uri,
                    arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )
                ?.use { cursor ->
                    val index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
                }
                .orEmpty()
                .ifBlank { "archivo" }
            ArchivoLeido(
                nombre = fileName,
                mime = contentResolver.getType(uri) ?: "application/octet-stream",
                bytes = bytes
            )
        }

    internal suspend fun verificarCuota(sizeBytes: Long) {
        val cuota = try {
            fetchStorageQuota()
        } catch (exception: Exception) {
            throw IllegalStateException("No se pudo verificar tu espacio disponible. Intenta nuevamente.")
        }
        _dashboardState.update { it.copy(storageQuota = cuota) }
        if (!cuota.permite(sizeBytes)) {
            throw IllegalArgumentException(
                "No hay espacio suficiente: el archivo pesa " + formatStorageBytes(sizeBytes) +
                    " y te quedan " + formatStorageBytes(cuota.disponibleBytes) +
                    " de " + formatStorageBytes(cuota.limitBytes) + "."
            )
        }
    }

    internal fun safeFileName(name: String) =
        name.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(180).ifBlank { "archivo" }

    fun publishDocumentNow(doc: DocumentoAsignaturaRecord) {
        val state = _dashboardState.value
        if (state.isAlumnoReadOnly || doc.ownerUid != state.uid || doc.publicado) return
        viewModelScope.launch {
            try {
                // Publicar ahora adelanta publicarEn a la hora del servidor.
                FirebaseFirestore.getInstance("default")
                    .collection("documentosAsignaturas").document(doc.id)
                    .update(mapOf("publicado" to true, "publicarEn" to Timestamp(Date(horaServidor()))))
                    .await()
                pedirAvisoPublicacion("documento", doc.id)
                setFeedback("Documento publicado.", false)
            } catch (exception: Exception) {
                setFeedback("No se pudo publicar el documento.", true)
            }
        }
    }

    fun createTrabajoPractico(
        context: Context,
        titulo: String,
        consigna: String,
        vencimientoMillis: Long,
        // null = publicación inmediata; futuro = programada.
        publicarEnMillis: Long?,
        archivoUri: Uri?,
        // true = el alumno entrega fotos en vez de un archivo.
        entregaConFotos: Boolean = false,
        onSuccess: () -> Unit
    ) {
        val state = _dashboardState.value
        val tituloLimpio = titulo.trim().take(200)
        val ahora = System.currentTimeMillis()
        val error = when {
            !isActiveCourseResourceOwner() ->
                "Solo el docente dueño del recurso puede crear trabajos prácticos."
            state.activeMateria.equals("Sin asignatura seleccionada", true) ->
                "Selecciona una asignatura primero."
            tituloLimpio.isBlank() -> "Escribe el título del trabajo práctico."
            vencimientoMillis <= ahora -> "La fecha de vencimiento debe ser futura."
            publicarEnMillis != null && publicarEnMillis <= ahora + PUBLICAR_EN_TOLERANCIA_MS ->
                "La fecha de publicación programada debe ser futura."
            publicarEnMillis != null && vencimientoMillis <= publicarEnMillis ->
                "El vencimiento debe ser posterior a la fecha de publicación."
            else -> null
        }
        if (error != null) {
            setFeedback(error, true)
            return
        }
        _dashboardState.update { it.copy(isSavingTp = true) }
        viewModelScope.launch {
            runCreateTrabajoPractico(
                archivoUri, context, state, tituloLimpio, consigna, vencimientoMillis,
                publicarEnMillis, entregaConFotos, onSuccess
            )
        }
    }

    fun publishTpNow(tp: TrabajoPracticoRecord) {
        val state = _dashboardState.value
        if (state.isAlumnoReadOnly || tp.ownerUid != state.uid || tp.publicado) return
        viewModelScope.launch {
            try {
                // Publicar ahora adelanta publicarEn a la hora del servidor.
                FirebaseFirestore.getInstance("default")
                    .collection("trabajosPracticos").document(tp.id)
                    .update(mapOf("publicado" to true, "publicarEn" to Timestamp(Date(horaServidor()))))
                    .await()
                pedirAvisoPublicacion("tp", tp.id)
                setFeedback("Trabajo práctico publicado. Se avisó a los alumnos.", false)
            } catch (exception: Exception) {
                setFeedback("No se pudo publicar el trabajo práctico.", true)
            }
        }
    }

    fun cambiarCierreEntrega(tp: TrabajoPracticoRecord, cerrada: Boolean) {
        val state = _dashboardState.value
        val actual = state.trabajosPracticos.firstOrNull { it.id == tp.id } ?: return
        val now = horaServidor()
        if (state.isAlumnoReadOnly ||
            state.isSigningOut ||
            state.tpEnProceso != null ||
            !state.suscripcion.accesoEscritura ||
            actual.ownerUid != state.uid ||
            actual.entregaCerrada == cerrada ||
            !actual.publicado ||
            actual.publicarEnMillis > now ||
            actual.vencido(now)
        ) return
        _dashboardState.update { it.copy(tpEnProceso = tp.id) }
        viewModelScope.launch {
            try {
                FirebaseFirestore.getInstance("default")
                    .collection("trabajosPracticos").document(tp.id)
                    .update(
                        mapOf(
                            "entregaCerrada" to cerrada,
                            "lastEditedAt" to FieldValue.serverTimestamp()
                        )
                    ).await()
                val mensaje = if (cerrada) {
                    "Entregas cerradas. Las correcciones siguen habilitadas."
                } else {
                    "Entregas reabiertas."
                }
                setFeedback(mensaje, false)
            } catch (error: Exception) {
                setFeedback("No se pudo actualizar el estado de entregas.", true)
            } finally {
                _dashboardState.update { it.copy(tpEnProceso = null) }
            }
        }
    }

    fun loadEntregasDocente(tp: TrabajoPracticoRecord) {
        val state = _dashboardState.value
        if (state.isAlumnoReadOnly || tp.ownerUid != state.uid) return
        viewModelScope.launch {
            // A read or parse failure shows an error message and leaves the stored list untouched.
            val entregas = runCatching {
                FirebaseFirestore.getInstance("default").collection("trabajosPracticos")
                    .document(tp.id)
                    .collection("entregas")
                    .get()
                    .await()
                    .documents
                    .map { parseEntrega(it) }
                    .sortedBy { it.alumnoNombre.lowercase() }
            }.getOrElse {
                if (_dashboardState.value.uid == state.uid) {
                    setFeedback("No se pudieron cargar las entregas. Revisá tu conexión.", true)
                }
                return@launch
            }
            _dashboardState.update { current ->
                if (current.uid != state.uid || current.isAlumnoReadOnly) {
                    current
                } else {
                    current.copy(entregasDocente = current.entregasDocente + (tp.id to entregas))
                }
            }
        }
    }

    fun deleteTrabajoPractico(tp: TrabajoPracticoRecord) {
        val state = _dashboardState.value
        if (state.isAlumnoReadOnly || tp.ownerUid != state.uid) return
        viewModelScope.launch {
            runCatching {
                // This calls the suspend body that checks submissions and deletes the file and
                // record, not this method.
                eliminarTrabajoPractico(tp)
            }.onFailure { error ->
                _dashboardState.update { latest ->
                    latest.copy(feedbackMessage = error.message ?: "No se pudo borrar el TP.", isFeedbackError = true)
                }
            }
        }
    }

    private fun puedeCambiarEntrega(state: XqDashboardState, tpId: String): Boolean {
        return state.trabajosPracticos.any { it.id == tpId && it.entregaHabilitada(horaServidor()) }
    }

    internal fun mostrarErrorEntrega(
        state: XqDashboardState,
        error: Exception,
        mensaje: String
    ) {
        val latest = _dashboardState.value
        if (latest.uid != state.uid) return
        setFeedback(error.message ?: mensaje, isError = true)
        // Ante un rechazo por precondición o permisos, se refresca la pizarra del alumno.
        if (latest.pizarraCurso == state.pizarraCurso
            && error is com.google.firebase.functions.FirebaseFunctionsException
            && error.code in setOf(
                com.google.firebase.functions.FirebaseFunctionsException.Code.FAILED_PRECONDITION,
                com.google.firebase.functions.FirebaseFunctionsException.Code.PERMISSION_DENIED
            )
        ) {
            refrescarPizarraAlumno()
        }
    }

    fun entregarTrabajoPractico(context: Context, tp: TrabajoPracticoRecord, archivos: List<Uri>) {
        val state = _dashboardState.value
        val alumnoUid = getAuth()?.currentUser?.uid ?: return
        if (!state.isAlumnoReadOnly || state.isSigningOut || state.tpEnProceso != null) return
        if (!state.entregasPropias.containsKey(tp.id)) return
        if (!puedeCambiarEntrega(state, tp.id)) {
            setFeedback("La entrega está cerrada.", isError = true)
            return
        }
        val maxArchivos = if (tp.entregaConFotos) 12 else 1
        if (archivos.isEmpty() || archivos.size > maxArchivos) {
            setFeedback("Elegí entre 1 y $maxArchivos archivos.", isError = true)
            return
        }
        _dashboardState.update { it.copy(tpEnProceso = tp.id) }

        viewModelScope.launch {
            entregarTrabajoPracticoBody(archivos, alumnoUid, tp, state, context)
        }
    }

    fun retirarEntrega(tp: TrabajoPracticoRecord) {
        val alumnoUid = getAuth()?.currentUser?.uid ?: return
        val state = _dashboardState.value
        if (!state.isAlumnoReadOnly || state.isSigningOut || state.tpEnProceso != null) return
        if (state.entregasPropias[tp.id] == null) return
        if (!puedeCambiarEntrega(state, tp.id)) {
            setFeedback("La entrega está cerrada.", isError = true)
            return
        }
        _dashboardState.update { it.copy(tpEnProceso = tp.id) }

        viewModelScope.launch {
            retirarEntregaBody(tp, alumnoUid, state)
        }
    }

    internal suspend fun fetchStorageQuota(): StorageQuotaInfo {
        val functions = Firebase.functions("us-central1")
        val callable = functions.getHttpsCallable("obtenerCuotaStorage")
        @Suppress("UNCHECKED_CAST")
        val data = callable.call().await().data as? Map<String, Any>
            ?: throw IllegalStateException("Respuesta inválida")
        return StorageQuotaInfo(
            plan = data["plan"] as? String ?: "gratuito",
            usedBytes = (data["usedBytes"] as? Number)?.toLong() ?: 0L,
            limitBytes = (data["limitBytes"] as? Number)?.toLong() ?: 0L
        )
    }

    fun refreshStorageQuota(delayMillis: Long = 0L) {
        if (getAuth()?.currentUser == null) return
        viewModelScope.launch {
            if (delayMillis > 0) delay(delayMillis)
            runCatching {
                fetchStorageQuota()
            }.onSuccess { quota ->
                _dashboardState.update { it.copy(storageQuota = quota) }
            }
        }
    }

    fun deleteSubjectDocument(doc: DocumentoAsignaturaRecord) {
        val state = _dashboardState.value
        if (state.isAlumnoReadOnly || doc.ownerUid != state.uid) return
        viewModelScope.launch {
            // The body reports success or failure itself.
            eliminarDocumentoAsignatura(doc)
        }
    }

    internal fun updateSubscriptionState(info: SuscripcionStateInfo) {
        _dashboardState.update { it.copy(suscripcion = info) }
    }

    fun refreshSubscriptionState(syncRemote: Boolean) {
        val current = _dashboardState.value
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
                val payload = snap.data as? Map<*, *> ?: return@launch
                // Ignore the response if the signed-in user changed while the call was running.
                if (_dashboardState.value.uid != uid) return@launch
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
                    propietario = payload["propietario"] == true,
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
                if (syncRemote && _dashboardState.value.uid == uid) {
                    setFeedback(e.message ?: "No se pudo verificar la suscripción.", true)
                }
            } finally {
                _dashboardState.update {
                    if (it.uid == uid) it.copy(isProcessingSubscription = false) else it
                }
            }
        }
    }

    fun cargarMisPagos() {
        val uid = _dashboardState.value.let { state ->
            if (state.uid.isBlank() || state.userRole.isBlank() || state.isAlumnoReadOnly) return
            state.uid
        }
        viewModelScope.launch {
            _misPagos.update { it.copy(cargando = true, error = null) }
            try {
                val snap = Firebase.functions("us-central1")
                    .getHttpsCallable("listarMisPagos")
                    .call(emptyMap<String, Any?>())
                    .await()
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

    fun pedirDevolucion(pago: PagoCuenta, sinUso: Boolean, alTerminar: () -> Unit) {
        val sesion = _dashboardState.value
        if (_misPagos.value.enviando) return
        viewModelScope.launch {
            _misPagos.update { it.copy(enviando = true) }
            try {
                val resultado = Firebase.functions("us-central1")
                    .getHttpsCallable("pedirDevolucionPago")
                    .call(hashMapOf("ordenId" to pago.id, "sinUso" to sinUso))
                    .await()
                @Suppress("UNCHECKED_CAST")
                val datos = resultado.data as? Map<String, Any?>
                @Suppress("UNCHECKED_CAST")
                val solicitud = datos?.get("solicitud") as? Map<String, Any?>
                val codigo = solicitud?.get("codigo") as? String ?: ""
                val importe = (solicitud?.get("importeCentavos") as? Number)?.toLong()
                // Si la sesión cambió mientras tanto, no se informa el resultado.
                if (_dashboardState.value.uid != sesion.uid) return@launch
                setFeedback(
                    "Recibimos tu pedido. Código $codigo" +
                        (importe?.let { ": corresponde devolver ${formatearCentavos(it)}" } ?: "") +
                        ". Te avisamos cuando esté hecha.",
                    isError = false
                )
                alTerminar()
                cargarMisPagos()
            } catch (e: Exception) {
                if (_dashboardState.value.uid != sesion.uid) return@launch
                setFeedback(e.message ?: "No se pudo registrar el pedido.", isError = true)
            } finally {
                _misPagos.update { it.copy(enviando = false) }
            }
        }
    }

    fun startMercadoPagoSubscription(payerEmail: String, onOpenUrl: (String) -> Unit) {
        val cleanEmail = payerEmail.trim()
        if (!cleanEmail.contains("@")) {
            setFeedback("Ingresá un correo electrónico válido para el pago.", isError = true)
            return
        }
        viewModelScope.launch {
            _dashboardState.update { it.copy(isProcessingSubscription = true) }
            try {
                val result = Firebase.functions("us-central1")
                    .getHttpsCallable("crearSuscripcionMercadoPago")
                    .call(
                        hashMapOf(
                            "payerEmail" to cleanEmail,
                            "backUrl" to "https://pagos.example/"
                        )
                    )
                    .await()
                @Suppress("UNCHECKED_CAST")
                val data = result.data as? Map<String, Any?>
                val initPoint = data?.get("initPoint") as? String
                if (initPoint.isNullOrBlank()) {
                    throw IllegalStateException("Mercado Pago no devolvió el enlace de pago.")
                }
                onOpenUrl(initPoint)
            } catch (e: Exception) {
                setFeedback(e.message ?: "No se pudo iniciar el pago en Mercado Pago.", isError = true)
            } finally {
                _dashboardState.update { it.copy(isProcessingSubscription = false) }
            }
        }
    }

    // This excerpt holds the Mercado Pago cancellation flow of MainScreenViewModel and two small
    // value classes it uses. Members used here but declared elsewhere:
    //   fun setFeedback(message: String, isError: Boolean)
    //   fun refreshSubscriptionState(syncRemote: Boolean)
    fun cancelMercadoPagoSubscription() {
        viewModelScope.launch {
            _dashboardState.update { it.copy(isProcessingSubscription = true) }
            try {
                Firebase.functions("us-central1")
                    .getHttpsCallable("cancelarSuscripcionMercadoPago")
                    .call(emptyMap<String, Any>())
                    .await()
                refreshSubscriptionState(syncRemote = true)
                setFeedback("Se canceló el débito automático de Mercado Pago.", isError = false)
            } catch (exception: Exception) {
                setFeedback(
                    exception.message ?: "No se pudo cancelar el débito automático.",
                    isError = true,
                )
            } finally {
                _dashboardState.update { it.copy(isProcessingSubscription = false) }
            }
        }
    }

    private data class CursoDeMateria(
        val materia: String,
        val turno: String,
        val division: String,
    )

    internal data class ArchivoLeido(
        val nombre: String,
        val mime: String,
        val bytes: ByteArray,
    )
}

/** Un usuario, una arroba y un dominio con punto, sin espacios y de hasta 320 caracteres. */
fun correoValido(correo: String): Boolean =
    correo.length <= 320 && Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(correo)

/** Texto de un error al ingresar o al crear la cuenta, según el código de [codigoErrorAuth]. */
internal fun mensajeErrorAutenticacion(codigo: String?, esRegistro: Boolean = false): String =
    when (codigo) {
        "ERROR_INVALID_EMAIL" -> "El correo no es válido."
        "ERROR_WRONG_PASSWORD", "ERROR_INVALID_CREDENTIAL", "ERROR_USER_NOT_FOUND" ->
            "El correo o la contraseña no son correctos."
        "ERROR_EMAIL_ALREADY_IN_USE" -> "Ya hay una cuenta con ese correo: ingresá con tu contraseña."
        "ERROR_WEAK_PASSWORD" -> "La contraseña es muy débil: usá al menos 8 caracteres."
        "ERROR_USER_DISABLED" -> "Esta cuenta está deshabilitada."
        "ERROR_TOO_MANY_REQUESTS" -> "Hubo demasiados intentos. Esperá unos minutos y volvé a probar."
        "SIN_CONEXION" -> "No hay conexión. Revisá tu internet y volvé a intentar."
        else -> if (esRegistro) {
            "No se pudo crear la cuenta. Intentá de nuevo."
        } else {
            "No se pudo ingresar. Intentá de nuevo."
        }
    }

/** Texto de un error al enviar el correo de verificación. */
internal fun mensajeErrorVerificacion(codigo: String?): String = when (codigo) {
    "ERROR_TOO_MANY_REQUESTS" -> "Ya pediste varios correos. Esperá unos minutos antes de pedir otro."
    "SIN_CONEXION" -> "No hay conexión. Revisá tu internet y volvé a intentar."
    else -> "No se pudo enviar el correo de verificación. Intentá de nuevo."
}

private const val ESPERA_REENVIO_VERIFICACION_MS = 60000L
private const val PREFS_CALENDARIO = "xq_calendario"
private const val PREF_VER_CLASES = "ver_clases"
private const val URL_REGRESO_VERIFICACION = "https://plataforma.example/"

const val URL_TERMINOS_SUGERENCIAS = "https://plataforma.example/terminos.html#feedback"
const val TEXTO_CESION_SUGERENCIA =
    "Entiendo y acepto que cualquier idea, sugerencia o propuesta enviada a través de este " +
        "formulario pasa a ser de libre uso para la plataforma, sin otorgar derechos de " +
        "autor, atribución, crédito ni compensación económica de ningún tipo."
const val SUGERENCIA_MIN_CARACTERES = 10
const val SUGERENCIA_MAX_CARACTERES = 1000
const val SUGERENCIAS_POR_DIA = 5

val DashboardSection.pestana: PestanaPrincipal
    get() = when (this) {
        DashboardSection.PIZARRA -> PestanaPrincipal.PIZARRA
        DashboardSection.CALENDARIO -> PestanaPrincipal.CALENDARIO
        DashboardSection.MENSAJES -> PestanaPrincipal.MENSAJES
        DashboardSection.MAS -> PestanaPrincipal.MAS
        DashboardSection.MI_CUENTA -> PestanaPrincipal.MAS
        DashboardSection.SUSCRIPCION -> PestanaPrincipal.MAS
        DashboardSection.SUGERENCIAS -> PestanaPrincipal.MAS
        else -> PestanaPrincipal.INICIO
    }

val TURNOS_ESTANDAR = listOf("Mañana", "Tarde", "Noche")

val GRADOS_HABITUALES = listOf("1ero", "2do", "3ero", "4to", "5to", "6to")

val CATEGORIAS_SUGERENCIA = listOf(
    "nueva_funcionalidad" to "Nueva funcionalidad",
    "mejora_interfaz" to "Mejora de interfaz",
    "reporte_error" to "Reporte de error",
    "otro" to "Otro",
)

internal fun montoPositivo(valor: Any?): Double? =
    (valor as? Number)?.toDouble()?.takeIf { it > 0 && it.isFinite() }

internal fun leerCotizacionSuscripcion(valor: Any?): CotizacionSuscripcion? {
    val dato = valor as? Map<*, *> ?: return null
    val fecha = dato["fecha"] as? String
    if (fecha == null || !fecha.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) return null
    val vendedorArs = montoPositivo(dato["vendedorArs"])
    val montoArs = montoPositivo(dato["montoArs"])
    if (vendedorArs == null || montoArs == null) return null
    return CotizacionSuscripcion(fecha, vendedorArs, montoArs)
}

/** Interpreta una fecha ISO en UTC con milisegundos; null si está vacía o no tiene ese formato. */
private fun leerFechaIso(iso: String?): Date? {
    if (iso.isNullOrBlank()) return null
    return runCatching {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
        }.parse(iso)
    }.getOrNull()
}

fun fechaIsoEnMs(iso: String?): Long? = leerFechaIso(iso)?.time

fun fechaCortaArEnMs(milisegundos: Long): String {
    val fmt = SimpleDateFormat("dd/MM/yyyy", Locale.forLanguageTag("es-AR"))
    fmt.timeZone = TimeZone.getTimeZone("America/Argentina/Buenos_Aires")
    return fmt.format(Date(milisegundos))
}

fun fechaCortaAr(iso: String?): String? = fechaIsoEnMs(iso)?.let { fechaCortaArEnMs(it) }

fun ordenarTurnos(turnos: List<String>): List<String> =
    turnos.sortedWith(
        compareBy<String> { turno ->
            val indice = TURNOS_ESTANDAR.indexOfFirst { it.equals(turno, ignoreCase = true) }
            if (indice < 0) 99 else indice
        }.thenBy { it.uppercase(Locale.ROOT) }
    )

fun ordenarGrados(grados: List<String>): List<String> =
    grados.sortedWith(
        compareBy<String> { Regex("\\d+").find(it)?.value?.toIntOrNull() ?: 999 }
            .thenBy { it.uppercase(Locale.ROOT) }
    )

fun leerVinculosPlanilla(valor: Any?): List<VinculoAlumnoPlanilla> =
    (valor as? List<*>)?.mapNotNull { item ->
        val dato = item as? Map<*, *> ?: return@mapNotNull null
        val registroId = (dato["registroId"] as? String)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val alumnoUid = (dato["alumnoUid"] as? String)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val estado = (dato["estado"] as? String)
            ?.takeIf { it == "pendiente" || it == "vinculado" } ?: return@mapNotNull null
        VinculoAlumnoPlanilla(
            registroId,
            dato["espacioId"] as? String,
            alumnoUid,
            ((dato["nombre"] as? String) ?: "").ifBlank { "Cuenta de alumno" },
            estado,
            if (dato["coincidencia"] == "nombre") "nombre" else "dni",
            dato["dniDistinto"] == true,
            dato["quitaAlta"] == true,
        )
    } ?: emptyList()

fun parseMensajesProgramados(result: Map<*, *>?): List<MensajeProgramadoRecord> =
    ((result?.get("mensajes") as? List<*>) ?: emptyList<Any?>()).mapNotNull { item ->
        val dato = item as? Map<*, *> ?: return@mapNotNull null
        val id = dato["id"] as? String ?: return@mapNotNull null
        val titulo = dato["titulo"] as? String ?: ""
        val cuerpo = dato["cuerpo"] as? String ?: ""
        val publicarEn = (dato["publicarEn"] as? Number)?.toLong() ?: return@mapNotNull null
        MensajeProgramadoRecord(id, titulo, cuerpo, publicarEn, dato["error"] as? String)
    }

fun datosFaltantesPerfil(datos: DatosPerfil, terminosAceptados: Boolean, rol: String? = null): List<String> =
    buildList {
        if (!datos.nombreRegistrado) add("Apellido y nombre")
        if (rol == "alumno" && !datos.dniAlumnoRegistrado) add("DNI")
        if (!datos.fechaNacimientoRegistrada) add("Fecha de nacimiento")
        if (datos.provincia.isBlank() || datos.ciudad.isBlank()) add("Provincia y ciudad")
        if (!terminosAceptados) add("Aceptar los términos")
    }

fun mensajeCompartirSinPlan(suscripcion: SuscripcionStateInfo): String =
    if (suscripcion.estado == "expired") {
        "Tu período de prueba terminó. Activá la suscripción para compartir recursos con otros docentes."
    } else {
        "Compartir recursos está disponible con la suscripción activa. Durante el período de prueba podés recibir recursos compartidos, pero no enviarlos."
    }

fun formatFechaHora(millis: Long): String = formatFechaHora(millis, TimeZone.getDefault())

fun formatFechaHora(millis: Long, zonaHoraria: TimeZone): String {
    val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.forLanguageTag("es-AR"))
    fmt.timeZone = zonaHoraria
    return fmt.format(Date(millis))
}

fun formatStorageBytes(bytes: Long): String = when {
    bytes >= 1L shl 30 -> String.format(
        Locale.US,
        "%.2f GB",
        bytes.toDouble() / (1L shl 30).toDouble(),
    ).replace(Regex("\\.?0+ GB$"), " GB")
    bytes >= 1L shl 20 -> String.format(
        Locale.US,
        "%.1f MB",
        bytes.toDouble() / (1L shl 20).toDouble(),
    ).replace(".0 MB", " MB")
    else -> "${(bytes + 1023) / 1024} KB"
}

fun estadoArchivosSuscripcion(s: SuscripcionStateInfo): String = when (s.estado) {
    "active" -> "Tus archivos se conservan."
    "expired" -> {
        val eliminados = fechaCortaAr(s.archivosEliminadosAt)
        if (eliminados != null) {
            "Los archivos subidos se eliminaron el $eliminados. Tus datos siguen guardados."
        } else {
            val programados = fechaCortaAr(s.archivosEliminarDesde)
            if (programados != null) {
                "Tus datos siguen guardados, pero los archivos subidos se eliminarán el $programados si no activás la suscripción."
            } else {
                "Tus datos siguen guardados, pero los archivos subidos se eliminarán ${s.diasConservacionArchivos} días después del aviso de vencimiento si no activás la suscripción."
            }
        }
    }
    else -> "Si la prueba vence sin suscripción, tus datos se conservan, pero los archivos subidos se eliminan ${s.diasConservacionArchivos} días después (salvo los compartidos en un espacio colaborativo con un docente con suscripción)."
}

fun fechaProgramadaValida(millis: Long?, ahora: Long = System.currentTimeMillis()): Boolean =
    millis != null && millis > ahora + ESPERA_REENVIO_VERIFICACION_MS

/** Texto del tiempo restante y nivel: 0 si venció, 1 con menos de 24 h, 2 con menos de 72 h, 3 con más. */
fun tiempoRestanteTp(vencimientoMillis: Long, now: Long = System.currentTimeMillis()): Pair<String, Int> {
    val restante = vencimientoMillis - now
    if (restante <= 0) return "Vencido" to 0
    val minutos = (restante / 60000L).coerceAtLeast(1)
    val horas = minutos / 60
    val dias = horas / 24
    val texto = when {
        dias >= 2 -> "vence en $dias días"
        horas >= 1 -> "vence en $horas h"
        else -> "vence en $minutos min"
    }
    val prioridad = when {
        horas < 24 -> 1
        horas < 72 -> 2
        else -> 3
    }
    return texto to prioridad
}
