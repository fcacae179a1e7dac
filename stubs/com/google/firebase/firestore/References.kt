// Stand-in for firebase-firestore: references, queries, batches and transactions over the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    /** Field path and whether it is descending. */
    private val orders: List<Pair<List<String>, Boolean>> = emptyList(),
    private val limit: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun copy(
        filters: List<(Map<String, Any?>) -> Boolean> = this.filters,
        orders: List<Pair<List<String>, Boolean>> = this.orders,
        limit: Long? = this.limit,
    ) = Query(firestore, collectionPath, filters, orders, limit)

    fun whereEqualTo(field: String, value: Any?): Query {
        val path = field.split('.')
        val wanted = storeValue(value)
        return copy(filters = filters + { d -> hasField(d, path) && sameValue(fieldOf(d, path), wanted) })
    }

    fun whereArrayContains(field: String, value: Any): Query {
        val path = field.split('.')
        val wanted = storeValue(value)
        return copy(filters = filters + { d -> (fieldOf(d, path) as? List<*>)?.any { sameValue(it, wanted) } == true })
    }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        copy(orders = orders + (field.split('.') to (direction == Direction.DESCENDING)))

    /**
     * The limit is not checked here. The real Query.limit throws IllegalArgumentException for a
     * limit that is not positive. Here 0 gives an empty snapshot, and a negative limit only fails
     * later, when take rejects it in snapshot.
     */
    fun limit(limit: Long) = copy(limit = limit)

    fun get(): Task<QuerySnapshot> = get(Source.DEFAULT)

    /** Every source reads the store. */
    fun get(source: Source): Task<QuerySnapshot> = task { firestore.read { snapshot() } }

    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        firestore.watch(::snapshot, { s -> s.documents.map { it.reference.path to it.stored } }, listener)

    /** Compares two documents by the orderBy fields, then by path. */
    private fun order(a: Map.Entry<String, Map<String, Any?>>, b: Map.Entry<String, Map<String, Any?>>): Int {
        orders.forEach { (field, desc) ->
            val c = compareStored(fieldOf(a.value, field), fieldOf(b.value, field))
            if (c != 0) return if (desc) -c else c
        }
        val byPath = a.key.compareTo(b.key)
        return if (orders.lastOrNull()?.second == true) -byPath else byPath
    }

    /** Runs the query over the store; the caller holds the store. */
    internal fun snapshot(): QuerySnapshot {
        val found = firestore.documentsIn(collectionPath)
            .filter { (_, data) -> filters.all { it(data) } && orders.all { (field, _) -> hasField(data, field) } }
            .sortedWith(::order)
            .let { list -> limit?.let { list.take(it.toInt()) } ?: list }
        return QuerySnapshot(found.map { (path, data) -> DocumentSnapshot(DocumentReference(firestore, path), data) })
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {

    /** A reference with a new random 20-character id. */
    fun document(): DocumentReference = document(randomId())

    fun document(documentPath: String) =
        DocumentReference(firestore, checkPath("$collectionPath/$documentPath", odd = false))

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        return task { firestore.commit { it.set(ref.path, data, merge = false) }; ref }
    }
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, internal val path: String) {

    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(firestore, checkPath("$path/$collectionPath", odd = true))

    fun get(): Task<DocumentSnapshot> = get(Source.DEFAULT)

    /** Every source reads the store. */
    fun get(source: Source): Task<DocumentSnapshot> = task { firestore.read { snapshot() } }

    fun set(data: Map<String, Any?>): Task<Void> = done { firestore.commit { it.set(path, data, merge = false) } }

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> =
        done { firestore.commit { it.set(path, data, merge = true) } }

    /** Fails with NOT_FOUND when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> = done { firestore.commit { it.update(path, mapFields(data)) } }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        done { firestore.commit { it.update(path, fieldPairs(field, value, moreFieldsAndValues)) } }

    fun delete(): Task<Void> = done { firestore.commit { it.delete(path) } }

    fun addSnapshotListener(listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        firestore.watch(::snapshot, { it.stored }, listener)

    internal fun snapshot() = DocumentSnapshot(this, firestore.docs[path])

    override fun equals(other: Any?) = other is DocumentReference && other.firestore === firestore && other.path == path

    override fun hashCode() = path.hashCode()
}

/** Writes kept until [commit], which applies all of them or none. */
class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<(Stage) -> Unit>()

    private fun add(write: (Stage) -> Unit) = apply { writes += write }

    fun set(documentRef: DocumentReference, data: Map<String, Any?>) = add { it.set(documentRef.path, data, merge = false) }

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions) =
        add { it.set(documentRef.path, data, merge = true) }

    fun update(documentRef: DocumentReference, field: FieldPath, value: Any?, vararg moreFieldsAndValues: Any?) =
        add { it.update(documentRef.path, fieldPairs(field, value, moreFieldsAndValues)) }

    fun delete(documentRef: DocumentReference) = add { it.delete(documentRef.path) }

    /**
     * The real WriteBatch throws IllegalStateException when it is used after commit. This one
     * keeps its writes, so a second commit applies them all again along with any added since.
     */
    fun commit(): Task<Void> = done { firestore.commit { stage -> writes.forEach { it(stage) } } }
}

/** Reads see the transaction's own earlier writes. */
class Transaction internal constructor(private val stage: Stage) {

    /**
     * A read that follows a write in the same transaction is allowed here and sees that write
     * through the stage, whereas the real Transaction fails when a read comes after a write.
     */
    fun get(documentRef: DocumentReference) = DocumentSnapshot(documentRef, stage.get(documentRef.path))

    fun set(documentRef: DocumentReference, data: Map<String, Any?>) =
        apply { stage.set(documentRef.path, data, merge = false) }

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions) =
        apply { stage.set(documentRef.path, data, merge = true) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>) =
        apply { stage.update(documentRef.path, mapFields(data)) }

    fun delete(documentRef: DocumentReference) = apply { stage.delete(documentRef.path) }
}
