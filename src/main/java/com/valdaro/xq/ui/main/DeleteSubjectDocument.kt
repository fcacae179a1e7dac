/*
 * Removes a subject document by deleting its Storage file, then its Firestore record, then
 * reporting success and refreshing the storage quota.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.tasks.await

suspend fun MainScreenViewModel.eliminarDocumentoAsignatura(doc: DocumentoAsignaturaRecord) {
    try {
        if (doc.storagePath.isNotBlank()) {
            // runCatching swallows Storage failures, so the Firestore record is still deleted even
            // if the file is gone or inaccessible.
            runCatching { FirebaseStorage.getInstance().reference.child(doc.storagePath).delete().await() }
        }
        FirebaseFirestore.getInstance("default")
            .collection("documentosAsignaturas")
            .document(doc.id)
            .delete()
            .await()
        setFeedback("Documento eliminado.", false)
        refreshStorageQuota(3000L)
    } catch (error: Exception) {
        setFeedback(error.message ?: "No se pudo eliminar el documento.", true)
    }
}
