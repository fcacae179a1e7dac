// Stand-in for firebase-firestore: document and query snapshots of the in-memory store.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    /** The stored fields, or null when the document does not exist. */
    internal val stored: Map<String, Any?>?,
) {
    val id: String get() = reference.id

    val metadata = SnapshotMetadata()

    fun exists() = stored != null

    /** A copy of the fields, or null when the document does not exist. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = stored?.let { storeValue(it) as Map<String, Any> }

    fun contains(field: String) = hasField(stored, field.split('.'))

    /** The value at a dotted field path, or null. */
    operator fun get(field: String): Any? = storeValue(fieldOf(stored, field.split('.')))

    fun getString(field: String) = typed<String>(field)

    fun getBoolean(field: String) = typed<Boolean>(field)

    fun getTimestamp(field: String) = typed<Timestamp>(field)

    fun getLong(field: String) = typed<Number>(field)?.toLong()

    /** A value of another type is an error, as in the service's client. */
    private inline fun <reified T> typed(field: String): T? = when (val value = fieldOf(stored, field.split('.'))) {
        null -> null
        is T -> value
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}

/** Everything comes from the store itself: nothing is cached or pending. */
class SnapshotMetadata internal constructor() {
    val isFromCache: Boolean = false
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size() = documents.size
}
