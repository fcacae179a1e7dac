// Stand-in for firebase-firestore: the pipeline expressions, orderings, search and aggregates the app builds.
package com.google.firebase.firestore.pipeline

import com.google.firebase.firestore.compareStored
import com.google.firebase.firestore.fieldOf
import com.google.firebase.firestore.sameValue

/** One row flowing through a pipeline: the document path (if any), its fields, bound variables and search score. */
internal data class Row(
    val path: String?,
    val fields: Map<String, Any?>,
    val vars: Map<String, Any?>,
    val score: Double = 0.0,
)

open class Expression internal constructor(internal val name: String? = null, internal val eval: (Row) -> Any?) {

    fun alias(alias: String) = AliasedExpression(alias, this)

    /** The last segment of a document path. */
    fun documentId() = Expression { r -> (eval(r) as? String)?.substringAfterLast('/') }

    fun equal(other: Expression) = BooleanExpression { r -> sameValue(eval(r), other.eval(r)) }

    fun descending() = Ordering(this, descending = true)

    companion object {
        fun constant(value: Any) = Expression { value }

        /** "__name__" is the document's path. */
        fun field(name: String) = Expression(name) { r -> if (name == "__name__") r.path else fieldOf(r.fields, name.split('.')) }

        fun variable(name: String) = Expression { it.vars[name] }

        /** True when the document's string fields hold any of the query's words, ignoring case. */
        fun documentMatches(query: String) = BooleanExpression(query) { r -> matchedTerms(query, r) > 0 }

        /** The search score: how many of the query's words the document holds. */
        fun score() = Expression { it.score }
    }
}

class BooleanExpression internal constructor(internal val searchText: String? = null, eval: (Row) -> Any?) :
    Expression(null, eval)

class AliasedExpression internal constructor(internal val alias: String, internal val expression: Expression)

class Ordering internal constructor(internal val expression: Expression, internal val descending: Boolean) {
    companion object {
        fun ascending(fieldName: String) = Ordering(Expression.field(fieldName), descending = false)
    }
}

class SearchStage private constructor(internal val query: BooleanExpression, internal val sort: Ordering?) {
    fun withSort(ordering: Ordering) = SearchStage(query, ordering)

    companion object {
        fun withQuery(query: BooleanExpression) = SearchStage(query, null)
    }
}

class AggregateFunction private constructor(internal val compute: (List<Row>) -> Any?) {
    fun alias(alias: String) = AliasedAggregate(alias, this)

    companion object {
        fun countAll() = AggregateFunction { it.size.toLong() }

        /** Mean of the numeric values of the field; null when no row has one. */
        fun average(fieldName: String) = AggregateFunction { rows ->
            rows.mapNotNull { (fieldOf(it.fields, fieldName.split('.')) as? Number)?.toDouble() }
                .takeIf { it.isNotEmpty() }?.average()
        }
    }
}

class AliasedAggregate internal constructor(internal val alias: String, internal val function: AggregateFunction)

internal fun matchedTerms(query: String, row: Row): Int {
    val text = row.fields.values.filterIsInstance<String>().joinToString("\n").lowercase()
    return query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.distinct().count { it in text }
}

/** Stable: rows that compare equal keep their order. */
internal fun rowOrder(orders: List<Ordering>) = Comparator<Row> { a, b ->
    orders.firstNotNullOfOrNull { o ->
        compareStored(o.expression.eval(a), o.expression.eval(b)).let { if (o.descending) -it else it }.takeIf { it != 0 }
    } ?: 0
}
