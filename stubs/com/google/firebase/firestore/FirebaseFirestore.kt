// Stand-in for firebase-firestore: an in-memory Firestore client, one document store per database name.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.util.Date

class FirebaseFirestore private constructor() {

    /** Document path ("col/doc/sub/doc") to its fields. Stored maps are never changed; each write stores new ones. */
    internal val docs = HashMap<String, Map<String, Any?>>()
    private val watches = ArrayList<Watch<*>>()

    fun collection(collectionPath: String) = CollectionReference(this, checkPath(collectionPath, odd = true))

    fun batch() = WriteBatch(this)

    /** Runs [function] while holding the store, and applies its writes only if it returns. */
    fun <T> runTransaction(function: (Transaction) -> T): Task<T> = task { commit { function(Transaction(it)) } }

    fun pipeline() = PipelineSource(this)

    /** Applies the writes [block] makes on a staged view all at once, or none if it throws, then tells the listeners. */
    internal fun <T> commit(block: (Stage) -> T): T = synchronized(this) {
        val stage = Stage(docs)
        val result = block(stage)
        stage.changes.forEach { (path, data) -> if (data == null) docs.remove(path) else docs[path] = data }
        if (stage.changes.isNotEmpty()) watches.toList().forEach { it.check() }
        result
    }

    internal fun <T> read(block: () -> T): T = synchronized(this, block)

    /** The documents directly in the collection at [collectionPath], not those of its subcollections; the caller holds the store. */
    internal fun documentsIn(collectionPath: String): List<Map.Entry<String, Map<String, Any?>>> {
        val prefix = "$collectionPath/"
        return docs.entries.filter { (path, _) -> path.startsWith(prefix) && path.indexOf('/', prefix.length) < 0 }
    }

    internal fun <S> watch(
        snapshot: () -> S,
        state: (S) -> Any?,
        listener: (S?, FirebaseFirestoreException?) -> Unit,
    ): ListenerRegistration = synchronized(this) { Watch(snapshot, state, listener).also { watches += it; it.check() } }

    /** A snapshot listener: delivers the first snapshot, then one each time the watched data changes. */
    internal inner class Watch<S>(
        private val snapshot: () -> S,
        private val state: (S) -> Any?,
        private val listener: (S?, FirebaseFirestoreException?) -> Unit,
    ) : ListenerRegistration {
        @Volatile private var active = true
        private var last: Any? = Unit

        fun check() {
            val snap = snapshot()
            val now = state(snap)
            if (now == last) return
            last = now
            // The client calls listeners back on the main thread.
            val deliver = { if (active) listener(snap, null) }
            Looper.getMainLooper()?.let { Handler(it).post { deliver() } } ?: deliver()
        }

        override fun remove() {
            active = false
            synchronized(this@FirebaseFirestore) { watches.remove(this) }
        }
    }

    companion object {
        private val databases = HashMap<String, FirebaseFirestore>()

        fun getInstance(database: String): FirebaseFirestore =
            synchronized(databases) { databases.getOrPut(database) { FirebaseFirestore() } }

        /** Test hook: empties every database and stops every snapshot listener. */
        fun resetForTests() = synchronized(databases) {
            databases.values.forEach { db ->
                synchronized(db) {
                    db.docs.clear()
                    db.watches.toList().forEach { it.remove() }
                }
            }
        }
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, PERMISSION_DENIED }
}

fun interface ListenerRegistration {
    fun remove()
}

enum class Source { DEFAULT, SERVER, CACHE }

class SetOptions private constructor() {
    companion object {
        fun merge() = SetOptions()
    }
}

class FieldPath private constructor(internal val segments: List<String>) {
    companion object {
        fun of(vararg fieldNames: String) = FieldPath(fieldNames.toList())
    }
}

/** A write that is worked out from the field's current value when it is applied. */
class FieldValue private constructor(internal val apply: (Any?) -> Any?) {
    companion object {
        fun serverTimestamp() = FieldValue { Timestamp.now() }
        fun delete() = FieldValue { Deleted }
        fun arrayUnion(vararg elements: Any?) = FieldValue { current ->
            val list = (current as? List<*>).orEmpty().toMutableList()
            elements.map { storeValue(it) }.forEach { e -> if (list.none { sameValue(it, e) }) list += e }
            list
        }
        fun arrayRemove(vararg elements: Any?) = FieldValue { current ->
            val removed = elements.map { storeValue(it) }
            (current as? List<*>).orEmpty().filter { e -> removed.none { sameValue(it, e) } }
        }
    }
}

// ── Stored values ────────────────────────────────────────────────────

/** Marks a field that a FieldValue.delete() removes. */
internal object Deleted

/**
 * The stored form of a value, as the service keeps it: whole numbers become Long, Float becomes
 * Double, Date becomes Timestamp, maps and lists are copied, and a FieldValue is applied over
 * [current].
 */
internal fun storeValue(value: Any?, current: Any? = null): Any? = when (value) {
    is FieldValue -> value.apply(current)
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    is Map<*, *> -> merged(emptyMap(), value)
    is List<*> -> value.map { storeValue(it) }
    is Array<*> -> value.map { storeValue(it) }
    else -> value
}

/** [old] with [data] merged in deeply: nested maps merge, other values replace. */
@Suppress("UNCHECKED_CAST")
internal fun merged(old: Map<String, Any?>, data: Map<*, *>): Map<String, Any?> {
    val out = LinkedHashMap(old)
    data.forEach { (k, v) ->
        val key = k.toString()
        val cur = out[key]
        val new = if (v is Map<*, *> && cur is Map<*, *>) merged(cur as Map<String, Any?>, v) else storeValue(v, cur)
        if (new === Deleted) out.remove(key) else out[key] = new
    }
    return out
}

/** [map] with the field at [path] set to [value], making the maps on the way. */
@Suppress("UNCHECKED_CAST")
internal fun withField(map: Map<String, Any?>, path: List<String>, value: Any?): Map<String, Any?> {
    val out = LinkedHashMap(map)
    val key = path.first()
    val new = if (path.size == 1) storeValue(value, out[key])
    else withField((out[key] as? Map<String, Any?>).orEmpty(), path.drop(1), value)
    if (new === Deleted) out.remove(key) else out[key] = new
    return out
}

internal fun fieldOf(data: Map<*, *>?, path: List<String>): Any? =
    path.fold(data as Any?) { value, key -> (value as? Map<*, *>)?.get(key) }

internal fun hasField(data: Map<*, *>?, path: List<String>): Boolean =
    (fieldOf(data, path.dropLast(1)) as? Map<*, *>)?.containsKey(path.last()) == true

private fun typeOrder(v: Any?) = when (v) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    is List<*> -> 8
    is Map<*, *> -> 9
    else -> 5
}

/** Orders values as queries do: first by type (null, boolean, number, timestamp, string…), then by value. */
internal fun compareStored(a: Any?, b: Any?): Int {
    val byType = typeOrder(a).compareTo(typeOrder(b))
    if (byType != 0) return byType
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        is List<*> -> {
            val other = b as List<*>
            a.zip(other).map { (x, y) -> compareStored(x, y) }.firstOrNull { it != 0 } ?: a.size.compareTo(other.size)
        }
        else -> 0
    }
}

internal fun sameValue(a: Any?, b: Any?) = if (a is Number && b is Number) compareStored(a, b) == 0 else a == b

internal fun checkPath(path: String, odd: Boolean): String {
    val segments = path.split('/')
    require(segments.none { it.isEmpty() } && segments.size % 2 == (if (odd) 1 else 0)) { "Invalid path: $path" }
    return path
}

private val idChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')

internal fun randomId() = (1..20).map { idChars.random() }.joinToString("")

internal fun <T> task(block: () -> T): Task<T> =
    try { Tasks.forResult(block()) } catch (e: Exception) { Tasks.forException(e) }

internal fun done(block: () -> Unit): Task<Void> =
    try { block(); Tasks.forResult<Void>(null) } catch (e: Exception) { Tasks.forException(e) }

/** The writes of one commit, seen by later writes of the same commit before they reach the store. */
internal class Stage(private val docs: Map<String, Map<String, Any?>>) {
    val changes = LinkedHashMap<String, Map<String, Any?>?>()

    fun get(path: String) = if (path in changes) changes[path] else docs[path]

    fun set(path: String, data: Map<*, *>, merge: Boolean) {
        changes[path] = merged(if (merge) get(path).orEmpty() else emptyMap(), data)
    }

    fun update(path: String, fields: List<Pair<List<String>, Any?>>) {
        var data = get(path)
            ?: throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
        fields.forEach { (field, value) -> data = withField(data, field, value) }
        changes[path] = data
    }

    fun delete(path: String) {
        changes[path] = null
    }
}

/** Update keys are dotted field paths. */
internal fun mapFields(data: Map<String, Any?>) = data.map { (k, v) -> k.split('.') to v }

internal fun fieldPairs(field: Any, value: Any?, more: Array<out Any?>): List<Pair<List<String>, Any?>> {
    require(more.size % 2 == 0) { "Fields and values must come in pairs" }
    return (listOf(field, value) + more).chunked(2).map { (f, v) ->
        (if (f is FieldPath) f.segments else f.toString().split('.')) to v
    }
}
