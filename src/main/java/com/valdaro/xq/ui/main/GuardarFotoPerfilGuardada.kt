/*
 * Uploads the given bytes to the storage reference as a JPEG marked private and no-store, or
 * deletes the stored object when the bytes are null; it returns true once either finishes, and
 * errors surface as exceptions.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.storage.StorageException
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

internal suspend fun guardarFotoPerfilGuardada(
    foto: ByteArray?,
    ref: StorageReference
): Boolean {
    if (foto != null) {
        val metadata = StorageMetadata.Builder()
            .setContentType("image/jpeg")
            .setCacheControl("private, no-store")
            .build()
        val upload = ref.putBytes(foto, metadata)
        try {
            upload.await()
        } catch (e: CancellationException) {
            // Cancelling the coroutine also cancels the upload task so it does not keep running,
            // then rethrows.
            upload.cancel()
            throw e
        }
    } else {
        try {
            ref.delete().await()
        } catch (e: StorageException) {
            // An already-missing object counts as deleted; any other storage error propagates.
            if (e.errorCode != StorageException.ERROR_OBJECT_NOT_FOUND) throw e
        }
    }
    return true
}
