package com.valdaro.xq.ui.main

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.parseIsoMillis
import com.valdaro.xq.fcm.FcmCourseManager
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import java.io.ByteArrayOutputStream
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

// Margen mínimo para que una publicación programada cuente como futura.
private const val PUBLICAR_EN_TOLERANCIA_MS = 60_000L

class MainScreenViewModel : ViewModel() {
    private var ownSubmissionsJob: Job? = null

    // Desfase servidor − reloj local (millis); se suma a la hora local para estimar la del servidor.
    private var serverOffsetMillis: Long = 0L

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    /**
     * With no scheduled time, the server's own timestamp is stored, so the item is published at
     * write time.
     */
    private fun publicacionValue(publicarEnMillis: Long?): Any =
        publicarEnMillis?.let { Timestamp(Date(it)) } ?: FieldValue.serverTimestamp()

    private fun pedirAvisoPublicacion(tipo: String, id: String) {
        viewModelScope.launch {
            // Un fallo del aviso se ignora.
            runCatching {
                // The result is awaited only so the call can finish. Its content is not used.
                FirebaseFunctions.getInstance()
                    .getHttpsCallable("pedirAvisoPublicacion")
                    .call(mapOf("tipo" to tipo, "id" to id))
                    .await()
            }
        }
    }

    /**
     * Institution, shift and division are compared after normalizeCoursePart, not as raw strings.
     */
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
        // This label stands for "no subject chosen", and in that case there are no TPs to list.
        if (state.activeMateria.equals("Sin asignatura seleccionada", true)) return emptyList()
        val subject = FcmCourseManager.normalizeCoursePart(state.activeMateria)
        return state.trabajosPracticos.filter {
            sameCourse(it.institucion, it.turno, it.division, state) &&
                FcmCourseManager.normalizeCoursePart(it.asignatura) == subject
        }
    }

    /**
     * Estimates server time by adding the measured offset to the local time. With an offset of 0
     * this is just the local clock.
     */
    internal fun horaServidor(horaLocal: Long = System.currentTimeMillis()): Long =
        horaLocal + serverOffsetMillis

    fun pendingTpsAlumno(): List<TrabajoPracticoRecord> {
        val state = _dashboardState.value
        if (!state.isAlumnoReadOnly) return emptyList()
        val now = horaServidor()
        return state.trabajosPracticos.filter {
            // A TP counts as pending only when the lookup has finished (the key exists) and found
            // no submission (null). A TP that has not been looked up yet is not pending.
            it.entregaHabilitada(now) &&
                state.entregasPropias.containsKey(it.id) &&
                state.entregasPropias[it.id] == null
        }
    }

    /**
     * When alumnoUid is missing, the document ID is used in its place.
     */
    private fun parseEntrega(d: DocumentSnapshot) = EntregaTpRecord(
        alumnoUid = d.getString("alumnoUid") ?: d.id,
        alumnoNombre = d.getString("alumnoNombre") ?: "Alumno",
        fileName = d.getString("fileName").orEmpty(),
        sizeBytes = d.getLong("sizeBytes") ?: 0L,
        storagePath = d.getString("storagePath").orEmpty(),
        downloadUrl = d.getString("downloadUrl").orEmpty(),
        entregadoAtMillis = d.getTimestamp("entregadoAt")?.toDate()?.time ?: 0L,
        enviadaTarde = d.getBoolean("tarde") ?: false,
        archivos = parseArchivosEntregaTp(d.get("archivos"))
    )

    /**
     * Unlike the snapshot version, a missing alumnoUid gives an empty string, and entregadoAt is
     * read from an ISO string.
     */
    private fun parseEntrega(d: Map<*, *>) = EntregaTpRecord(
        alumnoUid = (d["alumnoUid"] as? String).orEmpty(),
        alumnoNombre = (d["alumnoNombre"] as? String) ?: "Alumno",
        fileName = (d["fileName"] as? String).orEmpty(),
        sizeBytes = (d["sizeBytes"] as? Number)?.toLong() ?: 0L,
        storagePath = (d["storagePath"] as? String).orEmpty(),
        downloadUrl = (d["downloadUrl"] as? String).orEmpty(),
        entregadoAtMillis = parseIsoMillis(d["entregadoAt"] as? String) ?: 0L,
        enviadaTarde = d["tarde"] == true,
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
            // An entry missing any of these fields, or with a field of the wrong type, is dropped.
            if (m == null || fileName == null || contentType == null || sizeBytes == null ||
                storagePath == null || downloadUrl == null
            ) null
            else ArchivoEntregaTp(
                fileName = fileName,
                contentType = contentType,
                sizeBytes = sizeBytes.toLong(),
                storagePath = storagePath,
                downloadUrl = downloadUrl
            )
        }

    private fun loadEntregasPropias(
        uid: String,
        curso: CursoDestinoOption,
        tps: List<TrabajoPracticoRecord>
    ) {
        val state = _dashboardState.value
        if (state.uid != uid || state.pizarraCurso != curso) return
        // A key already present, even with a null value, means that TP was already looked up. Only
        // unknown TPs are fetched, so a stored null is never fetched again.
        val pendientes = tps.filterNot { state.entregasPropias.containsKey(it.id) }
        if (pendientes.isEmpty()) return
        // A new call replaces any running lookup. TPs the cancelled job had not recorded are still
        // missing from the map, so they fall into this call's pendientes.
        ownSubmissionsJob?.cancel()
        ownSubmissionsJob = viewModelScope.launch {
            pendientes.forEach { tp ->
                if (!isActive) return@launch
                val entrega = runCatching {
                    val snapshot = FirebaseFirestore.getInstance()
                        .collection("cursos")
                        .document(curso.cursoId.trim())
                        .collection("trabajos")
                        .document(tp.id)
                        .collection("trabajosEntregas")
                        .document(uid)
                        .get()
                        .await()
                    // A missing document and a failed read both become null. Both are then stored
                    // as "no submission" for this TP.
                    if (snapshot.exists()) parseEntrega(snapshot) else null
                }.getOrNull()
                if (!isActive) return@launch
                // The user or course may have changed during the await. Results for a stale uid or
                // course are dropped.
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

    private suspend fun leerArchivo(
        context: Context,
        uri: Uri,
        limite: Int = 20 * 1024 * 1024,
        mensajeLimite: String = "El archivo debe pesar entre 1 byte y 20 MB."
    ): ArchivoLeido = withContext(Dispatchers.IO) {
            val contentResolver = context.contentResolver
            // One byte past the limit is read so an oversized file is detected without reading the
            // whole stream. With the default 20 MiB limit, at most 20,971,521 bytes are read, and
            // that size fails the check below.
            val maxReadBytes = limite + 1
            val bytes = contentResolver.openInputStream(uri)?.use { input ->
                val data = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var totalRead = 0
                while (totalRead < maxReadBytes) {
                    // The read length is capped so totalRead never goes past maxReadBytes.
                    val read = input.read(buffer, 0, minOf(buffer.size, maxReadBytes - totalRead))
                    // Corta la copia si la corrutina se cancela.
                    coroutineContext.ensureActive()
                    if (read == -1) break
                    data.write(buffer, 0, read)
                    totalRead += read
                }
                data.toByteArray()
            } ?: error("No pudimos leer el archivo seleccionado.")
            // Empty files and files over the limit are both rejected with the same message.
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
                    // The name is taken only when the column exists and the cursor has a row.
                    // Otherwise the fallback name "archivo" is used.
                    if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
                }
                .orEmpty()
                .ifBlank { "archivo" }
            ArchivoLeido(
                bytes = bytes,
                fileName = fileName,
                contentType = contentResolver.getType(uri) ?: "application/octet-stream"
            )
        }

    /**
     * Any failure to fetch the quota is reported with one retry message.
     */
    private suspend fun verificarCuota(sizeBytes: Long) {
        val cuota = try {
            fetchStorageQuota()
        } catch (exception: Exception) {
            throw IllegalStateException("No se pudo verificar tu espacio disponible. Intenta nuevamente.")
        }
        // The fresh quota is stored before the check, so the UI shows it even when the file is
        // rejected.
        _dashboardState.update { it.copy(storageQuota = cuota) }
        if (!cuota.permite(sizeBytes)) {
            throw IllegalArgumentException(
                "No hay espacio suficiente: el archivo pesa " + formatStorageBytes(sizeBytes) +
                    " y te quedan " + formatStorageBytes(cuota.disponibleBytes) +
                    " de " + formatStorageBytes(cuota.limitBytes) + "."
            )
        }
    }

    /**
     * Any character outside letters, digits, dot, underscore and hyphen becomes "_", and the
     * result is cut to 180 characters. For example, "Mi TP (1).pdf" becomes "Mi_TP__1_.pdf".
     */
    private fun safeFileName(name: String) =
        name.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(180).ifBlank { "archivo" }

    fun publishDocumentNow(doc: DocumentoAsignaturaRecord) {
        val state = _dashboardState.value
        // Only the owning teacher can do this, and only for an unpublished document.
        if (state.isAlumnoReadOnly || doc.ownerUid != state.uid || doc.publicado) return
        viewModelScope.launch {
            try {
                // Publicar ahora adelanta publicarEn a la hora del servidor.
                FirebaseFirestore.getInstance()
                    .collection("cursos").document(doc.cursoId)
                    .collection("documentos").document(doc.id)
                    .update(mapOf("publicarEn" to Timestamp(Date(horaServidor()))))
                    .await()
                // The notice is requested only after the update succeeds.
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
        // The state is read once here. The document fields below use this snapshot even if the
        // active course changes during the upload.
        val state = _dashboardState.value
        val tituloLimpio = titulo.trim().take(200)
        val ahora = System.currentTimeMillis()
        val error = when {
            !isActiveCourseResourceOwner() ->
                "Solo el docente dueño del recurso puede crear trabajos prácticos."
            state.activeMateria.equals("Sin asignatura seleccionada", true) ->
                "Selecciona una asignatura primero."
            tituloLimpio.isBlank() -> "Escribe el título del trabajo práctico."
            // These checks use the local clock, not horaServidor.
            vencimientoMillis <= ahora -> "La fecha de vencimiento debe ser futura."
            // A scheduled time must be more than a minute ahead of the local clock. If ahora is
            // 1,000,000, publicarEnMillis must be above 1,060,000.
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
        _dashboardState.update { it.copy(isCreatingTp = true) }
        viewModelScope.launch {
            try {
                val cursoIdBase = state.cursoId
                val publicado = publicarEnMillis == null
                // document() creates the ID on the client, so the Storage path can use trabajoId
                // before the document is written.
                val referencia = FirebaseFirestore.getInstance()
                    .collection("cursos").document(cursoIdBase)
                    .collection("trabajos").document()
                val trabajoId = referencia.id
                val archivo = archivoUri?.let { leerArchivo(context, it) }
                var path = ""
                var downloadUrl = ""
                if (archivo != null) {
                    // The quota is checked before the upload, so a file that does not fit is never
                    // sent.
                    verificarCuota(archivo.bytes.size.toLong())
                    path = "cursos/$cursoIdBase/trabajos/$trabajoId/${safeFileName(archivo.fileName)}"
                    val storageRef = FirebaseStorage.getInstance().reference.child(path)
                    storageRef.putBytes(
                        archivo.bytes,
                        StorageMetadata.Builder().setContentType(archivo.contentType).build()
                    ).await()
                    downloadUrl = storageRef.downloadUrl.await().toString()
                }
                // The document is written only after any file has been uploaded and its download
                // URL obtained.
                referencia.set(
                    mapOf(
                        "titulo" to tituloLimpio,
                        "consigna" to consigna.trim().take(4000),
                        "fechaHora" to Timestamp(Date(vencimientoMillis)),
                        "publicarEn" to publicacionValue(publicarEnMillis),
                        "publicado" to publicado,
                        "storagePath" to path,
                        "fileName" to (archivo?.fileName ?: ""),
                        "contentType" to (archivo?.contentType ?: ""),
                        "sizeBytes" to (archivo?.bytes?.size?.toLong() ?: 0L),
                        "downloadUrl" to downloadUrl,
                        // "fotos" = lote de fotos del alumno; "pdf" = entrega de un archivo.
                        "modoEntrega" to if (entregaConFotos) "fotos" else "pdf",
                        "institucion" to state.activeInstitucion,
                        "turno" to state.activeTurno,
                        "division" to state.activeDivision,
                        "asignatura" to state.activeMateria,
                        "ownerUid" to state.uid,
                        "cursoId" to cursoIdBase,
                        "createdAt" to FieldValue.serverTimestamp()
                    )
                ).await()
                // Only immediate publications trigger the notice. For scheduled ones, publishTpNow
                // sends it.
                if (publicado) pedirAvisoPublicacion("tp", trabajoId)
                setFeedback("Trabajo práctico creado.", false)
                onSuccess()
            } catch (exception: Exception) {
                // Messages from leerArchivo and verificarCuota are shown to the user as they are.
                setFeedback(exception.message ?: "No se pudo guardar el trabajo práctico.", true)
            } finally {
                // The flag is cleared on success, on failure and on cancellation.
                _dashboardState.update { it.copy(isCreatingTp = false) }
            }
        }
    }

    fun publishTpNow(tp: TrabajoPracticoRecord) {
        val state = _dashboardState.value
        if (state.isAlumnoReadOnly || tp.ownerUid != state.uid || tp.publicado) return
        viewModelScope.launch {
            try {
                // Publicar ahora adelanta publicarEn a la hora del servidor.
                FirebaseFirestore.getInstance()
                    .collection("cursos").document(tp.cursoId)
                    .collection("trabajos").document(tp.id)
                    .update(mapOf("publicarEn" to Timestamp(Date(horaServidor()))))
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
        // Uses the current record from the state, not the passed tp, which may be out of date.
        val actual = state.trabajosPracticos.firstOrNull { it.id == tp.id } ?: return
        val now = horaServidor()
        // Toggling is allowed only for the owner with write access, on a published TP that is
        // already visible and not yet overdue, when no other TP operation is running and the value
        // actually changes.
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
        // Setting tpEnProceso blocks further toggles through the guard above until this update
        // finishes.
        _dashboardState.update { it.copy(tpEnProceso = tp.id) }
        viewModelScope.launch {
            try {
                FirebaseFirestore.getInstance()
                    .collection("cursos").document(state.cursoId)
                    .collection("trabajos").document(tp.id)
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
}
