/*
 * Renders the main dashboard body by switching on the active section and building that section's
 * view from one XqDashboardState snapshot. Data flows down from the state and the few State
 * holders passed in. User actions flow back up either as direct MainScreenViewModel calls or as
 * writes to the caller's MutableState holders, which open dialogs and forms. Actions with lasting
 * effects are not run directly: they are wrapped in a PendingConfirmation written to
 * pendingConfirmation, which carries the model call as its action. Several sections start loads
 * through LaunchedEffect or reset subtrees through key, so they reload whenever the user, course
 * or subject changes.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valdaro.xq.data.ShareMode

// Draws the content of the active dashboard section and wires each section to the view model
// and to the dashboard's dialog and form state.
@Suppress("LongParameterList", "LongMethod", "CyclomaticComplexMethod")
@Composable
private fun XqDashboardScaffold(
    state: XqDashboardState,
    model: MainScreenViewModel,
    puedeGestionar: Boolean,
    esAdmin: Boolean,
    materiaElegida: Boolean,
    edicionEvaluativo: MutableState<EdicionEvaluativo?>,
    evaluativoSeleccionado: MutableState<EdicionEvaluativo?>,
    asistenciaDatePickerVisible: MutableState<Boolean>,
    importarAsistenciaVisible: MutableState<Boolean>,
    documentoFormVisible: MutableState<Boolean>,
    pizarraCargada: Boolean,
    cursoSeleccionado: CursoDestinoOption?,
    publicacionFormVisible: MutableState<Boolean>,
    context: Context,
    formularioCalendario: MutableState<FormularioCalendario?>,
    mensajeDirectoFormVisible: MutableState<Boolean>,
    altaFlotante: MutableState<AltaFlotante?>,
    textoDivision: MutableState<String>,
    pendingConfirmation: MutableState<PendingConfirmation?>,
    fechaAsistencia: MutableState<Long>,
    estadoCalendario: State<EstadoCalendario>,
    misPagos: State<MisPagosEstado>
) {
    // Only the branch for the current section is composed, so its effects and remembered state are
    // dropped when the user leaves that section and start over when they return.
    when (state.activeSection) {
                // The student list shows the spreadsheet rows for the active course, each with its
                // account link status, and routes every link change through a confirmation dialog.
                DashboardSection.ALUMNOS -> {
                    // Builds the course from the active institution, shift and division. The same
                    // value keys the load effect and filters the loaded rows, so both rely on
                    // CursoDestinoOption equality.
                    val curso = CursoDestinoOption(
                        state.activeInstitucion,
                        state.activeTurno,
                        state.activeDivision
                    )
                    // Restarts when the user or the course changes, and also on every return to
                    // this section, since leaving it disposes the effect.
                    LaunchedEffect(state.uid, curso) {
                        // Passes true, the same argument the onVincular retry uses, so the first
                        // load and a manual reload make the same call.
                        model.cargarVinculosPlanilla(true)
                    }
                    // Rows load asynchronously and may still belong to the previous course. For
                    // example, after switching from course A to course B, vinculosPlanilla still
                    // holds A's rows until B's load finishes, so takeIf yields null and the list
                    // is empty instead of showing A's students. A null vinculosPlanilla also gives
                    // an empty list.
                    val filas = state.vinculosPlanilla?.takeIf { it.curso == curso }?.filas.orEmpty()
                    // Recomputed on every recomposition of this branch. The calificaciones and
                    // asistencia branches make the same call, so all three sections show the same
                    // order numbers.
                    val numeros = model.numerosDeOrden()
                    // onEditar and onVincular call the model directly. Confirming a match,
                    // discarding it and unlinking only store a PendingConfirmation that holds the
                    // model call.
                    AlumnosSectionView(
                        state = state,
                        alumnos = filas,
                        numeros = numeros,
                        onEditar = model::startEditAlumno,
                        onVincular = { model.cargarVinculosPlanilla(true) },
                        onConfirmarCoincidencia = { fila ->
                            val porNombre = fila.coincidencia == "nombre"
                            val mensaje = buildString {
                                // The message is built from optional sentences. For example, a
                                // name match with a different DNI and an auto-added row becomes:
                                // the base question, the name warning, the DNI notice, the
                                // data-kept notice, then the row-removal notice. That is five
                                // sentences, and the title also switches to the name-match
                                // wording.
                                append("¿Querés vincular la cuenta de ${fila.nombre} a esta fila?")
                                // A match whose coincidencia is exactly "nombre" is treated as a
                                // name match. Any other value skips this warning and keeps the
                                // generic title.
                                if (porNombre) append(" La coincidencia es por apellido y nombre. Confirmá que sea la misma persona.")
                                // Informs the user that the two different DNIs are both kept.
                                // Nothing here changes which DNI is stored.
                                if (fila.dniDistinto) append(" Los DNI de la cuenta y de la planilla son distintos y cada uno se conserva.")
                                // Always appended, so every link confirmation says the spreadsheet
                                // data is kept.
                                append(" Se conservan las notas, las asistencias y los demás datos de la planilla.")
                                // Added only when the row has quitaAlta set, so the user is told
                                // in advance that the extra row goes away.
                                if (fila.quitaAlta) append(" Se quita la fila que se agregó sola cuando se unió, que no tiene notas ni asistencias.")
                            }
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = if (porNombre) "Confirmar coincidencia por nombre" else "Vincular cuenta del alumno",
                                    message = mensaje,
                                    confirmLabel = "Vincular"
                                ) { model.vincularAlumnoPlanilla(fila) }
                        },
                        onDescartar = { fila ->
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = "Es otra persona",
                                    message = "¿La cuenta de ${fila.nombre} es de otra persona, con el mismo apellido y nombre? No se vuelve a sugerir y, si cargó su DNI y todavía no figura en la lista, se agrega como un alumno nuevo.",
                                    confirmLabel = "Es otra persona"
                                ) { model.descartarCoincidenciaPlanilla(fila) }
                        },
                        onDesvincular = { fila ->
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = "Desvincular cuenta",
                                    message = "¿Querés desvincular de esta fila a ${fila.nombre}? La fila conserva las notas y las asistencias, y después se puede vincular a otra cuenta.",
                                    confirmLabel = "Desvincular",
                                    destructive = true
                                ) { model.desvincularAlumnoPlanilla(fila) }
                        }
                    )
                }

                // Grades are shown per course and per subject. Editing is allowed only when the
                // user can manage and a subject is chosen.
                DashboardSection.CALIFICACIONES -> {
                    // key throws away the whole grades subtree, including its remembered state,
                    // whenever the user, institution, shift, division or subject changes. Without
                    // it, in-progress state from one course could show up under another.
                    key(state.uid, state.activeInstitucion, state.activeTurno, state.activeDivision, state.activeMateria) {
                        // onEditar writes the same EdicionEvaluativo, built from the item's id,
                        // title, date and period, into both edicionEvaluativo and
                        // evaluativoSeleccionado. Deleting an item and changing the grade
                        // configuration go straight to the model with no confirmation.
                        CalificacionesSectionView(
                            alumnos = state.alumnos,
                            numeros = model.numerosDeOrden(),
                            columnConfig = state.columnConfig,
                            configuracionNotas = state.configuracionNotas,
                            evaluativos = model.evaluativosDelCurso(),
                            permitido = puedeGestionar && materiaElegida,
                            onEditar = { evaluativo ->
                                val edicion = EdicionEvaluativo(evaluativo.id, evaluativo.titulo, evaluativo.fecha, evaluativo.periodo)
                                edicionEvaluativo.value = edicion
                                evaluativoSeleccionado.value = edicion
                            },
                            onEliminar = model::deleteEvaluativo,
                            onActualizar = model::actualizarConfiguracion
                        )
                    }
                }

                // Attendance is shown for the date held in fechaAsistencia, stored as epoch
                // milliseconds and read in UTC.
                DashboardSection.ASISTENCIA -> {
                    // hoy is true only when the stored millis exactly equal today's UTC midnight,
                    // so a date stored at any other time of day never counts as today. The date
                    // button and the import button only open their dialogs, while the download
                    // runs at once. In the import confirmation, the message shows the trimmed
                    // token and "-" for a null percentage, while importCourseAttendanceSheet
                    // receives the token and percentage as given.
                    AsistenciaSectionView(
                        state = state,
                        numeros = model.numerosDeOrden(),
                        fecha = fechaAsistencia.value.formatUtcMillis("dd/MM/yyyy"),
                        hoy = fechaAsistencia.value == todayUtcMidnightMillis(),
                        onFecha = { asistenciaDatePickerVisible.value = true },
                        onImportar = { importarAsistenciaVisible.value = true },
                        onDescargar = { model.downloadOfficialCourseSheet() },
                        onConfirmarImportacion = { token, porcentaje ->
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = "Confirmar carga de planilla",
                                    message = "¿Deseas cargar la planilla de asistencia (código \"${token.trim()}\", ${porcentaje ?: "-"}%) y actualizar los registros del curso?",
                                    confirmLabel = "Cargar planilla"
                                ) { model.importCourseAttendanceSheet(token, porcentaje) }
                        }
                    )
                }

                // The calendar is started per user, and every date removal is confirmed.
                DashboardSection.CALENDARIO -> {
                    // Captured once so the effect key and the user it depends on are the same
                    // value.
                    val docenteCalendarioUid = state.uid

                    // Keyed only on the user id, so changing the course does not rerun
                    // iniciarCalendario. Only entering the section or a change of user does.
                    LaunchedEffect(docenteCalendarioUid) {
                        // Runs inside the effect's coroutine, which is cancelled when the section
                        // is left.
                        model.iniciarCalendario()
                    }

                    // estadoCalendario.value is read here, so calendar changes recompose this
                    // call. alEditarElemento calls cursosDelCalendario again at click time, so the
                    // form is filled with the course list current at that moment. Adding, editing,
                    // batch deletion and general-date updates go straight to model.calendario with
                    // no confirmation. The general flag of an item picks which audience the
                    // removal message names.
                    CalendarioSectionView(
                        estado = estadoCalendario.value,
                        cursos = model.cursosDelCalendario(state),
                        onToggleFecha = model::alternarNoDisponible,
                        usarPublico = false,
                        permiteGestionar = puedeGestionar,
                        horaServidor = model.horaServidor(rememberMinuteClock()),
                        alAgregar = model.calendario::agregar,
                        alEditar = model.calendario::editar,
                        alEliminarTanda = model.calendario::eliminarTanda,
                        alAgregarNoDisponible = model.calendario::agregarNoDisponible,
                        alActualizarGeneral = model.calendario::actualizarFechasGenerales,
                        alEditarElemento = { elemento ->
                            val cursos = model.cursosDelCalendario(state)
                            formularioCalendario.value = FormularioCalendario.de(elemento, cursos)
                        },
                        alEliminarElemento = { elemento ->
                            // Removing a date always asks for confirmation because students stop seeing it.
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = "Eliminar fecha",
                                    message = "¿Querés eliminar «${elemento.titulo}» del calendario? ${
                                        if (elemento.general) "Dejan de verla los alumnos de todos tus cursos."
                                        else "Dejan de verla los alumnos del curso."
                                    }",
                                    confirmLabel = "Eliminar",
                                    destructive = true
                                ) { model.eliminarFechaCalendario(elemento) }
                        },
                        alDejarVisible = model::quitarDuplicado,
                        alVolverAOcultar = model::restaurarDuplicado,
                        alActualizarNotificaciones = model::actualizarNotificacionesCalendario
                    )
                }

                // The home section lists institutions. Creating one opens the floating create
                // form, while sharing and stopping sharing call the model directly.
                DashboardSection.INICIO -> {
                    // The whole model is passed down, so the home view can call any model action
                    // beyond the three callbacks set here.
                    InicioSectionView(
                        state = state,
                        model = model,
                        puedeGestionar = puedeGestionar,
                        esAdmin = esAdmin,
                        onNuevaInstitucion = { altaFlotante.value = AltaFlotante.INSTITUCION },
                        onCompartirInstitucion = { model.openShareDialog(it) },
                        onEliminarInstitucion = { model.requestStopSharing(it) }
                    )
                }

                // Subjects get the state, the model and the manage flag. The trailing lambda is
                // the create action.
                DashboardSection.MATERIAS -> {
                    // Opens the floating create form in its MATERIA mode.
                    MateriasSectionView(state, model, puedeGestionar) {
                        altaFlotante.value = AltaFlotante.MATERIA
                    }
                }

                // Shifts use the same shape as subjects.
                DashboardSection.TURNOS -> {
                    // Also opens the floating create form in its MATERIA mode.
                    TurnosSectionView(state, model, puedeGestionar) {
                        altaFlotante.value = AltaFlotante.MATERIA
                    }
                }

                // Divisions have two create callbacks with different effects.
                DashboardSection.DIVISIONES -> {
                    // onNuevoCurso opens the floating create form in MATERIA mode, while
                    // onNuevoGrado only stores the given text in textoDivision for the caller to
                    // use.
                    GradosSectionView(
                        state = state,
                        model = model,
                        puedeGestionar = puedeGestionar,
                        onNuevoCurso = { altaFlotante.value = AltaFlotante.MATERIA },
                        onNuevoGrado = { textoDivision.value = it }
                    )
                }

                // The board for the selected course. pizarraCargada gates every value read from
                // state: until it is true, messages and scheduled posts are empty lists, the error
                // is null, there is no next page and the view shows loading.
                DashboardSection.PIZARRA -> {
                    // Passed so the view can compare each message with the current teacher.
                    val docenteUid = state.uid
                    // hayMasMensajes needs both the loaded flag and a non-null cursor, so a null
                    // cursor ends paging. Topic subscription calls get the Android context.
                    // Deleting a post is confirmed, while reloading and loading more are not. The
                    // informacion slot returns early and draws nothing when no course is selected.
                    // It collects model.informacion.estado and starts that flow from an effect
                    // keyed on the user and the course.
                    PizarraSectionView(
                        docenteActualId = docenteUid,
                        curso = cursoSeleccionado,
                        mensajes = if (pizarraCargada) state.publicacionesPizarra else emptyList(),
                        suscripcionesTopico = state.subscribedCourseTopics,
                        cargandoInicial = !pizarraCargada || state.isLoadingPizarra,
                        errorInicial = pizarraCargada.let { ready -> if (ready) state.pizarraError else null },
                        hayMasMensajes = pizarraCargada && state.pizarraCursor != null,
                        publicando = state.isPublishingMessage,
                        suscribirUnicamente = puedeGestionar,
                        formularioVisible = publicacionFormVisible.value,
                        onCerrarFormulario = { publicacionFormVisible.value = false },
                        onRecargarInicial = model::loadInitialSelectedCourseMessages,
                        onRefrescarSuscripciones = { model.refreshSubscribedTopics(context) },
                        onToggleSuscripcion = { curso, suscribirse ->
                            model.toggleCourseFcmSubscription(context, curso, suscribirse)
                        },
                        onCargarMas = model::loadMoreSelectedCourseMessages,
                        onEliminar = { mensajeId ->
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = "Eliminar publicación",
                                    message = "¿Querés eliminar esta publicación de la pizarra del curso?",
                                    confirmLabel = "Eliminar",
                                    destructive = true
                                ) { model.deleteCourseMessage(mensajeId) }
                        },
                        informacion = {
                            val curso = cursoSeleccionado ?: return@PizarraSectionView
                            val informacion by model.informacion.estado.collectAsState()

                            LaunchedEffect(state.uid, curso) {
                                // Read again inside the effect. If there is no signed-in user id,
                                // the course information is never started and the slot shows the
                                // existing estado.
                                val actorId = state.uid
                                if (actorId != null) {
                                    // The context fixes the actor role as "docente" and copies the
                                    // three course ids. Whether the content is shared with the
                                    // teacher comes from puedeEditarCurso for this course, and
                                    // global errors are reported through model.showError.
                                    model.informacion.iniciar(
                                        ContextoInformacionCurso(
                                            actorId = actorId,
                                            actorRol = "docente",
                                            docenteId = state.activeDocenteId,
                                            institucionId = curso.institucionId,
                                            turnoId = curso.turnoId,
                                            divisionId = curso.divisionId,
                                            docenteNombre = state.docenteNombreCurso(curso),
                                            compartirConDocente = state.puedeEditarCurso(curso)
                                        ),
                                        alErrorGlobal = model::showError
                                    )
                                }
                            }

                            InformacionPizarraSeccion(
                                estado = informacion,
                                curso = curso,
                                esAlumno = false,
                                puedeGestionar = puedeGestionar,
                                asignaturasDocente = model.asignaturasDeCurso(curso),
                                acciones = model.accionesInformacion
                            )
                        },
                        programados = if (pizarraCargada) state.mensajesProgramados else emptyList(),
                        programadosConError = pizarraCargada && state.errorProgramados,
                        programadoEnProceso = state.programadoEnProceso,
                        onAccionProgramado = { mensaje, accion, cuando ->
                            if (accion == "reprogramar") {
                                // Rescheduling needs no confirmation and is the only path that
                                // forwards the chosen time.
                                model.gestionarProgramado(mensaje.id, accion, cuando)
                            } else {
                                // Every action other than "reprogramar" and "eliminar" gets the
                                // publish-now wording and a non-destructive dialog.
                                val eliminar = accion == "eliminar"
                                // The confirmed action always passes null for the time, since
                                // deleting and publishing now don't use one.
                                pendingConfirmation.value =
                                    PendingConfirmation(
                                        title = if (eliminar) "Eliminar mensaje programado" else "Publicar ahora",
                                        message = if (eliminar) {
                                            "El mensaje no se va a publicar."
                                        } else {
                                            "El mensaje se publica en la pizarra y se avisa a sus alumnos."
                                        },
                                        confirmLabel = if (eliminar) "Eliminar" else "Publicar",
                                        destructive = eliminar
                                    ) { model.gestionarProgramado(mensaje.id, accion, null) }
                            }
                        }
                    )
                }

                // Direct messages, with the notification inbox drawn inside them through the
                // bandeja slot.
                DashboardSection.MENSAJES -> {
                    // Passed so the view can compare each conversation with the current teacher.
                    val docenteUid = state.uid
                    // invitacionesPendientes counts only notifications whose leida is false. In
                    // the inbox, accepting compares modo with ShareMode.COLABORATIVO.key to choose
                    // between the collaborate and copy messages. Both accept and reject name the
                    // sender by fromNombre, then fromEmail, then "este docente". Accepting and
                    // rejecting are confirmed, while marking one notification read, marking all
                    // read and deleting go straight to the model.
                    MensajesDirectosSectionView(
                        docenteActualId = docenteUid,
                        conversaciones = state.mensajesDirectos,
                        enviando = state.isSendingDirectMessage,
                        invitacionesPendientes = state.notificaciones.count { !it.leida },
                        soloLectura = state.isAlumnoReadOnly,
                        formularioVisible = mensajeDirectoFormVisible.value,
                        onFormularioVisibleChange = { mensajeDirectoFormVisible.value = it },
                        onEnviar = model::sendDirectMessage,
                        docentesHabilitados = model.docentesHabilitados(),
                        onConsiderarcerrada = model::consideroCerradaLaSeleccion,
                        onCargarNuevo = model::abrirNuevoMensaje,
                        onBuscarDocentes = model::buscarDocentesRemoto,
                        bandeja = {
                            val notificaciones = state.notificaciones
                            val procesando = state.processingNotificationId

                            NotificacionesSectionView(
                                notificaciones = notificaciones,
                                procesandoId = procesando,
                                onAceptar = { notificacion ->
                                    val colaborativo = notificacion.modo == ShareMode.COLABORATIVO.key

                                    // Collaborative invitations share the same data; any other mode copies the resources.
                                    val quien = notificacion.fromNombre ?: notificacion.fromEmail ?: "este docente"
                                    val mensaje = if (colaborativo) {
                                        "¿Aceptas colaborar con $quien? Ambos verán y editarán los mismos datos.\n\n${notificacion.mensaje}"
                                    } else {
                                        "¿Deseas copiar a tu cuenta los recursos compartidos por $quien?\n\n${notificacion.mensaje}"
                                    }
                                    pendingConfirmation.value =
                                        PendingConfirmation(
                                            title = "Aceptar recursos compartidos",
                                            message = mensaje,
                                            confirmLabel = "Aceptar"
                                        ) { model.acceptInvitation(notificacion) }
                                },
                                onRechazar = { notificacion ->
                                    val quien = notificacion.fromNombre ?: notificacion.fromEmail ?: "este docente"
                                    pendingConfirmation.value =
                                        PendingConfirmation(
                                            title = "Rechazar invitación",
                                            message = "¿Deseas rechazar los recursos compartidos por $quien?",
                                            confirmLabel = "Rechazar",
                                            destructive = true
                                        ) { model.rejectInvitation(notificacion) }
                                },
                                onLeida = { model.markNotificationRead(it.id) },
                                onEliminar = { model.deleteNotification(it.id) },
                                onMarcarTodas = { model.markAllNotificationsRead() }
                            )
                        }
                    )
                }

                // Documents receive the form visibility from the caller's holder.
                DashboardSection.DOCUMENTOS -> {
                    // The view can only close the form, by setting the holder to false.
                    DocumentosSectionView(
                        state = state,
                        model = model,
                        formularioVisible = documentoFormVisible.value,
                        onCerrarFormulario = { documentoFormVisible.value = false }
                    )
                }

                // The course section receives the full state and model, with no extra callbacks.
                DashboardSection.CURSO -> {
                    // Any action it takes goes through the model passed here.
                    CursoSectionView(state, model)
                }

                // Multiple-choice evaluations need an active subscription, a resolved course and a
                // chosen subject, checked in that order.
                DashboardSection.EVALUATIVOS_MULTIPLE -> {
                    // Resolves the active institution, shift and division into a course. A null
                    // result means no usable course, which is handled further down.
                    val cursoEvaluativos = model.cursoParaPizarra(
                        state,
                        CursoDestinoOption(
                            state.activeInstitucion,
                            state.activeTurno,
                            state.activeDivision
                        )
                    )

                    // The progress bar shows only while the subscription is being processed and
                    // the feature is still off. For example, if processing is true but the feature
                    // is already on, it falls through to the course check instead.
                    if (state.isProcessingSubscription && !state.suscripcion.evaluativosMultipleHabilitados) {
                        // Fills the width so the loading state spans the section.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    } else if (!state.suscripcion.evaluativosMultipleHabilitados) {
                        // Without the feature enabled, offer the way to the subscription section instead.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Shown whenever the feature is off and no subscription is being
                            // processed.
                            Text("Necesitás una suscripción activa para crear y gestionar evaluativos de opción múltiple.")
                            // Navigates through the model rather than local state, so the section
                            // change goes through selectSection.
                            Button(onClick = { model.selectSection(DashboardSection.SUSCRIPCION) }) { Text("Ver suscripción") }
                        }
                    } else if (cursoEvaluativos == null || !materiaElegida) {
                        // Reached when the feature is on but there is no resolved course or no
                        // chosen subject.
                        Text("Elegí un curso y una materia desde Inicio.")
                    } else {
                        // Restarts the evaluations view with fresh state when the user, the course
                        // or the subject changes.
                        key(state.uid, cursoEvaluativos, state.activeMateria) {
                            // Only the course and the subject are passed. The view gets no model
                            // or callbacks from here.
                            EvaluativosDocenteView(cursoEvaluativos, state.activeMateria)
                        }
                    }
                }

                // The more menu navigates to other sections and offers sign-out.
                DashboardSection.MAS -> {
                    // Navigation calls selectSection directly, while sign-out is confirmed as a
                    // destructive action first.
                    MasSectionView(
                        state = state,
                        onNavegar = { model.selectSection(it) },
                        onCerrarSesion = {
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = "Cerrar sesión",
                                    message = "¿Querés cerrar la sesión en este celular?",
                                    confirmLabel = "Cerrar sesión",
                                    destructive = true
                                ) { model.signOut() }
                        }
                    )
                }

                // Account settings map each save action straight to a model method.
                DashboardSection.MI_CUENTA -> {
                    // None of these actions asks for confirmation here, including the password
                    // change.
                    MiCuentaSectionView(
                        state = state,
                        onGuardarPerfil = model::saveDocentePerfil,
                        onCambiarClave = model::changeDocentePassword,
                        onEnviarVerificacion = model::sendDocenteEmailVerification,
                        onGuardarPreferencias = model::saveUserPreferences,
                        onGuardarNotificaciones = model::saveNotificationSettings,
                        onGuardarAuditorias = model::saveAuditoriaSettings
                    )
                }

                // The subscription screen shows billing state and payment history.
                DashboardSection.SUSCRIPCION -> {
                    // onRefresh always passes true. Cancelling the automatic debit is confirmed as
                    // destructive. misPagos.value is read here, so changes to the payment history
                    // recompose this call. Subscribing forwards the email and the view's onOpen
                    // callback to the model unchanged.
                    SuscripcionSectionView(
                        docenteEmail = state.docenteEmail,
                        suscripcion = state.suscripcion,
                        procesandoSuscripcion = state.isProcessingSubscription,
                        onSubscribe = { email, onOpen -> model.startMercadoPagoSubscription(email, onOpen) },
                        onRefresh = { model.refreshSubscriptionState(true) },
                        onCancel = {
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = "Cancelar débito automático",
                                    message = "¿Querés cancelar el débito automático mensual en Mercado Pago?",
                                    confirmLabel = "Cancelar débito automático",
                                    destructive = true
                                ) { model.cancelMercadoPagoSubscription() }
                        },
                        misPagos = misPagos.value,
                        onCargarMisPagos = model::cargarMisPagos
                    )
                }

                // The suggestions form with screenshot attachments.
                DashboardSection.SUGERENCIAS -> {
                    // Adding a screenshot passes the Android context along with its URI, while
                    // removing one needs only the model. onEnviar hands enviarSugerencia a
                    // completion block, so the form is cleared and the screen left only when the
                    // model calls that block.
                    SugerenciasSectionView(
                        state = state,
                        onAgregarCaptura = { uri ->
                            model.agregarCapturaSugerencia(context, uri)
                        },
                        onQuitarCaptura = model::quitarCapturaSugerencia,
                        onEnviar = { categoria, descripcion, mensajeConComillas, limpiar ->
                            model.enviarSugerencia(categoria, descripcion, mensajeConComillas) {
                                // Clears the form before leaving, so its contents do not carry
                                // over if the user comes back.
                                limpiar()
                                // Runs after clearing, inside the same completion block.
                                model.navigateBack()
                            }
                        }
                    )
                }
            }
}
