package com.valdaro.xq.ui.main

import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.ColumnVisibilityConfig
import com.valdaro.xq.data.ConfiguracionNotas
import com.valdaro.xq.data.CourseStats
import com.valdaro.xq.data.EspacioInfo
import com.valdaro.xq.data.InstitucionRecord
import com.valdaro.xq.data.NotificacionRecord
import com.valdaro.xq.data.SesionesAbiertas

data class XqDashboardState(
  val isLoggedIn: Boolean = false,
  val uid: String = "docente-xq-local",
  val docenteNombre: String = "Docente",
  val docenteEmail: String = "",
  val activeSection: DashboardSection = DashboardSection.INICIO,
  val activeInstitucion: String = "Sin institución seleccionada",
  val activeTurno: String = "Mañana",
  val activeDivision: String = "1ero",
  val activeCurso: String = "1ero - Turno Mañana",
  val activeMateria: String = "Sin asignatura seleccionada",
  val alumnos: List<AlumnoRecord> = emptyList(),
  val instituciones: List<InstitucionRecord> = emptyList(),
  val turnos: List<String> = listOf("Mañana", "Tarde", "Noche"),
  val divisiones: List<String> = listOf("1ero", "2do", "3ero", "4to", "5to", "6to"),
  val materiaSeleccionada: String? = null,
  val puedeVolver: Boolean = false,
  val documentosTab: Int = 0,
  val asignaturas: List<String> = emptyList(),
  val columnConfig: ColumnVisibilityConfig = ColumnVisibilityConfig(),
  val configuracionNotas: ConfiguracionNotas = ConfiguracionNotas(),
  val courseStats: CourseStats = CourseStats(),
  val searchQuery: String = "",
  val downloadedCourseToken: String? = null,
  val downloadedCourseLabel: String? = null,
  val feedbackMessage: String? = null,
  val isFeedbackError: Boolean = false,
  val syncStatusText: String = "0 alumnos en este grupo",
  val notificaciones: List<NotificacionRecord> = emptyList(),
  val shareDialog: ShareDialogState? = null,
  val asignaturasColaborativas: Set<String> = emptySet(),
  val institucionesColaborativas: Set<String> = emptySet(),
  val processingNotificationId: String? = null,
  val espacios: List<EspacioInfo> = emptyList(),
  val stopShareTarget: EspacioInfo? = null,
  val isStoppingShare: Boolean = false,
  val deviceWaitUntilMillis: Long? = null,
  val deviceWaitPreviousName: String? = null,
  val limiteSesiones: SesionesAbiertas? = null,
  val sesionesAbiertas: SesionesAbiertas? = null,
  val cargandoSesiones: Boolean = false,
  val sesionesMensaje: String? = null,
  val sesionesMensajeError: Boolean = false,
  val pizarraCursoAviso: CursoDestinoOption? = null,
  val pizarraCurso: CursoDestinoOption? = null,
  val publicacionesPizarra: List<PublicacionPizarraRecord> = emptyList(),
  val isLoadingPizarra: Boolean = false,
  val pizarraError: String? = null,
  val pizarraCursor: Map<String, String>? = null,
  val pizarrasAlumno: List<PizarraAlumno> = emptyList(),
  val pizarrasAlumnoCargadas: Boolean = false,
  val pizarrasAlumnoError: String? = null,
  val verificacionCorreo: VerificacionCorreo? = null,
  val vinculosPlanilla: VinculosPlanilla? = null,
  val cargandoVinculosPlanilla: Boolean = false,
  val errorVinculosPlanilla: String? = null,
  val vinculandoAlumno: VinculoAlumnoPlanilla? = null,
  val actualizandoMembresia: Boolean = false,
  val mensajesProgramados: List<MensajeProgramadoRecord> = emptyList(),
  val errorProgramados: Boolean = false,
  val programadoEnProceso: String? = null,
  val avisosAlumnoActivos: Boolean = false,
  val ofrecerAvisosAlumno: Boolean = false,
  val actualizandoAvisosAlumno: Boolean = false,
  val subscribedCourseTopics: Set<String> = emptySet(),
  val isPublishingMessage: Boolean = false,
  val mensajesDirectos: List<MensajeDirectoRecord> = emptyList(),
  val isSendingDirectMessage: Boolean = false,
  val userRole: String = "",
  val perfilCargado: Boolean = false,
  val isSigningOut: Boolean = false,
  val isAlumnoReadOnly: Boolean = false,
  val alumnoCourseBanner: String? = null,
  val alumnoDivisionSeccion: String = "",
  val missingProfileFields: List<String> = emptyList(),
  val isAuthenticating: Boolean = false,
  val datosPerfil: DatosPerfil = DatosPerfil(),
  val fotoPerfil: ByteArray? = null,
  val fotoGooglePerfil: String = "",
  val isUpdatingProfilePhoto: Boolean = false,
  val terminosAceptados: Boolean = true,
  val fechaTerminosAceptados: String? = null,
  val isSavingProfile: Boolean = false,
  val documentosAsignaturas: List<DocumentoAsignaturaRecord> = emptyList(),
  val isUploadingDocument: Boolean = false,
  val storageQuota: StorageQuotaInfo? = null,
  val trabajosPracticos: List<TrabajoPracticoRecord> = emptyList(),
  val entregasPropias: Map<String, EntregaTpRecord?> = emptyMap(),
  val erroresEntregasPropias: Set<String> = emptySet(),
  val entregasDocente: Map<String, List<EntregaTpRecord>> = emptyMap(),
  val isSavingTp: Boolean = false,
  val tpDestacado: String? = null,
  val tpEnProceso: String? = null,
  val suscripcion: SuscripcionStateInfo = SuscripcionStateInfo(),
  val isProcessingSubscription: Boolean = false,
  val isSendingSugerencia: Boolean = false,
  val isPreparingCapturaSugerencia: Boolean = false,
  val capturasSugerencia: List<ByteArray> = emptyList()
) {
  /** Notificaciones no leídas más mensajes directos recibidos sin leer. */
  val unreadNotifications: Int
    get() = notificaciones.count { !it.leida } +
      mensajesDirectos.count { it.direccion == "recibido" && !it.leido }

  /** Solo fuera del modo alumno de solo lectura y con suscripción activa o autorizada. */
  val puedeCompartirRecursos: Boolean
    get() = !isAlumnoReadOnly &&
      (suscripcion.estado == "active" ||
        suscripcion.mpStatus.equals("authorized", ignoreCase = true))
}
