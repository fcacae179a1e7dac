/*
 * Runs the same update-then-notice sequence for a TrabajoPracticoRecord in trabajosPracticos,
 * requesting the notice under kind "tp".
 */
package com.valdaro.xq.ui.main

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal suspend fun MainScreenViewModel.publishTpNow(tp: TrabajoPracticoRecord) {

    // 1) Publicar: queda en Firestore. Si esto falla, sí avisamos.
    try {
        FirebaseFirestore.getInstance("default")
            .collection("trabajosPracticos")
            .document(tp.id)
            .update(mapOf(
                "publicado" to true,
                "publicarEn" to publicacionValue(null)
            ))
            .await()
    } catch (error: Exception) {
        setFeedback("No se pudo publicar el trabajo práctico.", true)
        // Stops before the notice step, so no notice is requested for a record left unpublished.
        return
    }

    // 2) Pide el aviso a los alumnos.
    try {
        pedirAvisoPublicacion("tp", tp.id)
        // Unlike documents, titulo is shown as-is, with no fallback when blank.
        setFeedback("\"${tp.titulo}\" se publicó y se avisó a los alumnos.", false)
    } catch (error: Exception) {
        setFeedback("No se pudo publicar el trabajo práctico.", true)
    }
}
