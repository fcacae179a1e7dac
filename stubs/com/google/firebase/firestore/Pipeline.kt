// Stand-in for firebase-firestore: pipelines, evaluated stage by stage over the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.pipeline.AliasedAggregate
import com.google.firebase.firestore.pipeline.AliasedExpression
import com.google.firebase.firestore.pipeline.BooleanExpression
import com.google.firebase.firestore.pipeline.Expression
import com.google.firebase.firestore.pipeline.Ordering
import com.google.firebase.firestore.pipeline.Row
import com.google.firebase.firestore.pipeline.SearchStage
import com.google.firebase.firestore.pipeline.matchedTerms
import com.google.firebase.firestore.pipeline.rowOrder

class PipelineSource internal constructor(private val firestore: FirebaseFirestore) {
    /** Starts from the documents of the collection at [path] ("col" or "col/doc/sub"). */
    fun collection(path: String) = Pipeline(firestore, path.trim('/'), emptyList())
}

class Pipeline internal constructor(
    private val firestore: FirebaseFirestore,
    private val collectionPath: String,
    private val stages: List<(List<Row>) -> List<Row>>,
) {
    private fun then(stage: (List<Row>) -> List<Row>) = Pipeline(firestore, collectionPath, stages + stage)

    private fun each(change: (Row) -> Row) = then { rows -> rows.map(change) }

    /** Binds variables on each row; they are not output, but later stages and sub-pipelines read them. */
    fun define(vararg aliasedExpressions: AliasedExpression) =
        each { r -> r.copy(vars = r.vars + aliasedExpressions.associate { it.alias to it.expression.eval(r) }) }

    fun addFields(vararg fields: AliasedExpression) =
        each { r -> r.copy(fields = r.fields + fields.associate { it.alias to it.expression.eval(r) }) }

    fun where(condition: BooleanExpression) = then { rows -> rows.filter { condition.eval(it) == true } }

    /** Keeps only the named fields. */
    fun select(vararg fields: Expression) =
        each { r -> r.copy(fields = fields.associate { requireNotNull(it.name) to it.eval(r) }) }

    /** Runs this pipeline for each row it is evaluated on, with that row's variables; gives the first result's fields or null. */
    fun toScalarExpression() = Expression { r -> run(r.vars).firstOrNull()?.fields }

    fun sort(vararg orders: Ordering) = then { rows -> rows.sortedWith(rowOrder(orders.toList())) }

    /** Keeps the rows that match the query, scored by the number of query terms found. */
    fun search(stage: SearchStage) = then { rows ->
        val hits = rows
            .map { it.copy(score = matchedTerms(stage.query.searchText.orEmpty(), it).toDouble()) }
            .filter { stage.query.eval(it) == true }
        stage.sort?.let { hits.sortedWith(rowOrder(listOf(it))) } ?: hits
    }

    fun limit(limit: Int) = then { it.take(limit) }

    /** One row with each aggregate over all the rows. */
    fun aggregate(vararg accumulators: AliasedAggregate) = then { rows ->
        listOf(Row(null, accumulators.associate { it.alias to it.function.compute(rows) }, emptyMap()))
    }

    fun execute(): Task<PipelineSnapshot> =
        task { PipelineSnapshot(run(emptyMap()).map { PipelineResult(it.path?.substringAfterLast('/'), it.fields) }) }

    private fun run(vars: Map<String, Any?>): List<Row> = firestore.read {
        val rows = firestore.documentsIn(collectionPath)
            .sortedBy { it.key }
            .map { (path, data) -> Row(path, data, vars) }
        stages.fold(rows) { acc, stage -> stage(acc) }
    }
}

class PipelineSnapshot internal constructor(val results: List<PipelineResult>)

/** [id] is null for rows that are no document, such as an aggregate's. */
class PipelineResult internal constructor(val id: String?, fields: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any> = storeValue(fields) as Map<String, Any>
}
