/*
 * Rebuilds the dashboard student list for a query, then filters it by active group and recomputes
 * course stats.
 */
package com.valdaro.xq.ui.main

import kotlinx.coroutines.flow.update

internal suspend fun MainScreenViewModel.runSearchQuery(query: String, uid: String) {
    val result = query.trim()
    // A blank or whitespace-only query skips the cloud search and uses every student.
    val baseMatches = if (result.isEmpty()) {
        allAlumnos
    } else {
        val cloudResults = dataRepository.searchStudentsWithPipeline(uid, result)
        val localResults = allAlumnos.filter {
            it.espacioId != null && it.nombre.contains(result, ignoreCase = true)
        }
        (cloudResults + localResults).distinctBy { it.id }
    }
    val filtered = filterByActiveGroup(baseMatches, _dashboardState.value)
    _dashboardState.update { it.copy(alumnos = filtered, courseStats = recalcStats(filtered)) }
}
