/*
 * Creates a practical-assignment document in Firestore, optionally uploading an attached file to
 * Firebase Storage first and merging that file's metadata into the document. The file is read,
 * checked against the quota, uploaded, and its download URL fetched. Then the payload is built
 * with truncated text fields and added as a new document. After a successful write it may request
 * a publication notice, refresh the storage quota, set feedback and call onSuccess. Any exception
 * becomes error feedback, and isSavingTp is cleared whether or not it succeeded.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import android.net.Uri
import com.valdaro.xq.fcm.FcmCourseManager
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal suspend fun MainScreenViewModel.runCreateTrabajoPractico(
    archivoUri: Uri?,
    context: Context,
    state: XqDashboardState,
    cleanTitulo: String,
    consigna: String,
    vencimientoMillis: Long,
    publicarEnMillis: Long?,
    entregaConFotos: Boolean,
    onSuccess: () -> Unit
) {
    try {
        val archivoData = mutableMapOf<String, Any>()

        // The upload runs before the Firestore write, so a failed upload throws before any
        // document exists; with no file, archivoData stays empty.
        archivoUri?.let { uri ->
            val loadedFile = leerArchivo(context, uri)
            // Pre-chequeo de cuota.
            verificarCuota(loadedFile.bytes.size.toLong())
            val courseTopic = FcmCourseManager.buildCourseTopic(
                state.activeInstitucion,
                state.activeTurno,
                state.activeDivision
            )
            // Runs of characters outside a-z and 0-9 become single hyphens, edge hyphens are
            // trimmed, and a blank result falls back to "asignatura"; for example, "historia  ii"
            // becomes "historia-ii".
            val materiaSlug = FcmCourseManager.normalizeCoursePart(state.activeMateria)
                .replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "asignatura" }
            // The millisecond timestamp in the file name keeps repeated uploads of the same name
            // at distinct paths.
            val storagePath = "documentosAsignaturas/${state.uid}/$courseTopic/$materiaSlug" +
                "/tp_${System.currentTimeMillis()}_${safeFileName(loadedFile.nombre)}"
            val ref = FirebaseStorage.getInstance().reference.child(storagePath)
            ref.putBytes(loadedFile.bytes).await()
            archivoData["archivoNombre"] = loadedFile.nombre.take(260)
            archivoData["archivoStoragePath"] = storagePath
            // The download URL is requested only after putBytes completes.
            archivoData["archivoUrl"] = ref.downloadUrl.await().toString()
            archivoData["archivoSizeBytes"] = loadedFile.bytes.size
            archivoData["archivoContentType"] = loadedFile.mime.take(150)
        }

        // publicado is true only when no scheduled publication time was given.
        val payload: MutableMap<String, Any> = hashMapOf(
            "ownerUid" to state.uid,
            "docenteNombre" to state.docenteNombre.take(200),
            "institucion" to state.activeInstitucion.take(300),
            "turno" to state.activeTurno.take(200),
            "division" to state.activeDivision.take(200),
            "asignatura" to state.activeMateria.take(300),
            "titulo" to cleanTitulo,
            "consigna" to consigna.trim().take(5000),
            "vencimiento" to Timestamp(Date(vencimientoMillis)),
            "publicado" to (publicarEnMillis == null),
            "publicarEn" to publicacionValue(publicarEnMillis),
            "notificado" to false,
            "recordatorioEnviado" to false,
            // ISO UTC con milliseconds.
            "createdAt" to run {
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                // The UTC time zone makes the literal Z suffix accurate.
                fmt.timeZone = TimeZone.getTimeZone("UTC")
                fmt.format(Date())
            }
        )
        payload.putAll(archivoData)
        // entregaConFotos is written only when true; otherwise the field is absent.
        if (entregaConFotos) payload["entregaConFotos"] = true

        val docRef = FirebaseFirestore.getInstance("default").collection("trabajosPracticos").add(payload).await()
        // Only immediate publication requests the notice, using the new document's generated id.
        if (publicarEnMillis == null) pedirAvisoPublicacion("tp", docRef.id)
        // The quota is refreshed only when a file was uploaded.
        if (archivoUri != null) refreshStorageQuota(3000L)
        setFeedback(
            if (publicarEnMillis == null)
                "\"$cleanTitulo\" publicado. Se avisó a los alumnos; vence el ${formatFechaHora(vencimientoMillis)}."
            else
                "\"$cleanTitulo\" se publicará y avisará a los alumnos el ${formatFechaHora(publicarEnMillis)}.",
            false
        )
        onSuccess()
    } catch (e: Exception) {
        // The exception message is shown as is, with a fixed text used when it is null.
        setFeedback(e.message ?: "No se pudo crear el trabajo práctico.", true)
    } finally {
        // Termina el estado de carga de la creación.
        _dashboardState.update { it.copy(isSavingTp = false) }
    }
}
