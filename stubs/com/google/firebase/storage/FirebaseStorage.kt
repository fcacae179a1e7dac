// Stand-in for Firebase Storage: bytes and metadata kept per path in memory.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FirebaseStorage private constructor() {
    internal class Blob(val bytes: ByteArray, val metadata: StorageMetadata, val token: String)

    internal val blobs = ConcurrentHashMap<String, Blob>()

    val reference: StorageReference get() = StorageReference(this, "")

    /** Test hook: the bytes stored at [path], or null. */
    fun bytesAt(path: String): ByteArray? = blobs[path.trim('/')]?.bytes?.copyOf()

    /** Test hook: forgets every stored object. */
    fun reset() = blobs.clear()

    companion object {
        private val shared by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance(): FirebaseStorage = shared
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {
    fun child(pathString: String): StorageReference =
        StorageReference(storage, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray): UploadTask = putBytes(bytes, StorageMetadata.Builder().build())

    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): UploadTask {
        storage.blobs[path] = FirebaseStorage.Blob(bytes.copyOf(), metadata, UUID.randomUUID().toString())
        // The object is stored and the task is already complete when it is returned, unlike the
        // real UploadTask, which runs asynchronously.
        return UploadTask(Tasks.forResult(UploadTask.TaskSnapshot(metadata, bytes.size.toLong())))
    }

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = stored { blob ->
        if (blob.bytes.size > maxDownloadSizeBytes) {
            throw StorageException("El archivo supera los $maxDownloadSizeBytes bytes pedidos.", StorageException.ERROR_UNKNOWN)
        }
        blob.bytes.copyOf()
    }

    fun delete(): Task<Void> =
        if (storage.blobs.remove(path) != null) Tasks.forResult<Void>(null) else Tasks.forException(notFound())

    /**
     * Download URLs point at the local host that Descargas serves, not at the service's host,
     * though the path keeps the /v0/b/{bucket}/o/ form.
     */
    val downloadUrl: Task<Uri>
        get() = stored { blob ->
            Uri.parse("${Descargas.base(storage)}${URLEncoder.encode(path, "UTF-8")}?alt=media&token=${blob.token}")
        }

    private fun <T> stored(block: (FirebaseStorage.Blob) -> T): Task<T> = try {
        Tasks.forResult(block(storage.blobs[path] ?: throw notFound()))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun notFound() = StorageException("No hay ningún objeto en $path.", StorageException.ERROR_OBJECT_NOT_FOUND)
}

class StorageMetadata private constructor(val contentType: String?, val cacheControl: String?) {
    class Builder {
        private var contentType: String? = null
        private var cacheControl: String? = null

        fun setContentType(contentType: String?): Builder = apply { this.contentType = contentType }

        fun setCacheControl(cacheControl: String?): Builder = apply { this.cacheControl = cacheControl }

        fun build(): StorageMetadata = StorageMetadata(contentType, cacheControl)
    }
}
