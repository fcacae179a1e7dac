/*
 * Deletes the Storage object at the given path, suspending until done; any failure is discarded.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.tasks.await

@Suppress("TooGenericExceptionCaught")
private suspend fun borrarSubida(path: String) {
    runCatching {
        FirebaseStorage.getInstance().reference.child(path).delete().await()
    }
}
