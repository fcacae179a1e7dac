package com.valdaro.xq.ui.main

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.fcm.FcmCourseManager
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainScreenViewModel : ViewModel() {

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    fun uploadSubjectDocument(
        context: Context,
        fileUri: Uri,
        customTitle: String,
        onSuccess: () -> Unit,
        publicarEnMillis: Long? = null
    ) {
        // Snapshot taken once, so the path and the record use the course and subject that were
        // active when the upload started, even if the selection changes meanwhile.
        val state = _dashboardState.value

        // The scheduled time must be more than 60 s ahead; exactly now + 60_000 ms is rejected.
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
            _dashboardState.update { it.copy(storageLoading = true) }
            try {
                val resolver = context.contentResolver
                val contentType = resolver.getType(fileUri) ?: "application/octet-stream"
                val originalName = resolver.query(fileUri, null, null, null, null)?.use { cursor ->
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
                } ?: "documento"
                val bytes = resolver.openInputStream(fileUri)?.use { it.readBytes() }
                    ?: throw IllegalArgumentException("No se pudo leer el archivo seleccionado.")
                // The whole file is already in memory here; the limit is 20 * 1024 * 1024 =
                // 20,971,520 bytes.
                if (bytes.isEmpty() || bytes.size > 20 * 1024 * 1024) {
                    throw IllegalArgumentException("El archivo debe pesar entre 1 byte y 20 MB.")
                }
                // Control de espacio antes de subir el archivo.
                val quota = try {
                    // Any quota lookup failure aborts the upload rather than letting it proceed
                    // unchecked.
                    fetchStorageQuota()
                } catch (e: Exception) {
                    throw IllegalStateException(
                        "No se pudo verificar tu espacio disponible. Intenta nuevamente."
                    )
                }
                // Stored before the check, so the UI shows current figures even when the file is
                // refused.
                _dashboardState.update { it.copy(storageQuota = quota) }
                if (!quota.permite(bytes.size)) {
                    throw IllegalArgumentException(
                        "No hay espacio suficiente: el archivo pesa " +
                            formatStorageBytes(bytes.size) + " y te quedan " +
                            formatStorageBytes(quota.disponibleBytes) + " de " +
                            formatStorageBytes(quota.limitBytes) +
                            ". Elimina documentos que ya no uses para liberar espacio."
                    )
                }
                // Example: "Tarea 1 (final).pdf" becomes "Tarea_1__final_.pdf", capped at 180
                // characters.
                val safeName = originalName.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(180)
                val cursoKey = FcmCourseManager.buildCourseTopic(
                    state.activeInstitucion,
                    state.activeTurno,
                    state.activeDivision
                )
                // Each run of characters outside a-z0-9 becomes one dash, edge dashes are dropped,
                // and an empty result falls back to "asignatura".
                val materiaKey = FcmCourseManager.normalizeCoursePart(state.activeMateria)
                    .replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "asignatura" }
                // The millisecond prefix keeps two uploads of the same file name at separate
                // paths.
                val path = "documentosAsignaturas/${state.uid}/$cursoKey/$materiaKey/${System.currentTimeMillis()}_$safeName"
                val storageRef = FirebaseStorage.getInstance().reference.child(path)
                storageRef.putBytes(bytes).await()
                val downloadUrl = storageRef.downloadUrl.await().toString()
                val now = ahoraIso()
                val title = customTitle.trim().ifBlank { originalName }.take(200)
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
                // The record is written only after the bytes and download URL exist.
                val docRef = FirebaseFirestore.getInstance("default")
                    .collection("documentosAsignaturas")
                    .add(docData)
                    .await()
                // Scheduled documents are saved unpublished and not notified here.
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
                refreshStorageQuota(delayMillis = 3000)
            } catch (e: Exception) {
                // Messages thrown above are user-facing text and are shown as they are.
                val msg = e.message ?: "No se pudo subir el documento a Firebase Storage."
                setFeedback(msg, true)
            } finally {
                // Runs on success and on every failure, so the loading flag never stays on.
                _dashboardState.update { it.copy(storageLoading = false) }
            }
        }
    }

}
