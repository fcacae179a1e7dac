/*
 * Deletes a practical assignment only when it has no submissions. It reads the "entregas"
 * subcollection and refuses with a message if any exist. Otherwise it removes the attached Storage
 * file and then the Firestore document.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.tasks.await

suspend fun MainScreenViewModel.eliminarTrabajoPractico(tp: TrabajoPracticoRecord) {
    try {
        val firestore = FirebaseFirestore.getInstance("default")
        val docRef = firestore.collection("trabajosPracticos").document(tp.id)
        val entregas = docRef.collection("entregas").get().await()
        // For example, three submissions give a message naming "3 entrega(s)", and nothing is
        // deleted.
        if (!entregas.isEmpty) {
            setFeedback(
                "\"${tp.titulo}\" ya tiene ${entregas.size()} entrega(s) y no se puede eliminar, para no perder el trabajo de los alumnos.",
                true
            )
            return
        }
        tp.archivoStoragePath?.takeIf { it.isNotBlank() }?.let { path ->
            runCatching { FirebaseStorage.getInstance().reference.child(path).delete().await() }
        }
        docRef.delete().await()
        setFeedback("Trabajo práctico eliminado.", false)
    } catch (error: Exception) {
        setFeedback("No se pudo eliminar el trabajo práctico.", true)
    }
}
