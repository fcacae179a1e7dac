/*
 * Publishes a document right away in two ordered steps: marks its Firestore record published, then
 * requests the student notice, with setFeedback reporting either outcome.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal suspend fun MainScreenViewModel.publishDocumentNow(doc: DocumentoAsignaturaRecord) {

    // 1) Cambia el estado.
    try {
        FirebaseFirestore.getInstance("default")
            .collection("documentosAsignaturas")
            .document(doc.id)
            .update(mapOf(
                "publicado" to true,
                "publicarEn" to publicacionValue(null)
            ))
            .await()
    } catch (error: Exception) {
        setFeedback("No se pudo publicar el documento.", true)
        // Returning here means no notice is requested when the published flag was not written.
        return
    }

    // 2) Pide el aviso a los alumnos.
    try {
        pedirAvisoPublicacion("documento", doc.id)
        // A blank title falls back to the file name, e.g. titulo "  " shows fileName "tema1.pdf".
        val name = doc.titulo.ifBlank { doc.fileName }
        setFeedback("\"$name\" se publicó y se avisó a los alumnos.", false)
    } catch (error: Exception) {
        setFeedback("No se pudo publicar el documento.", true)
    }
}
