/*
 * Emits one empty list to the receiving FlowCollector.
 */
package com.valdaro.xq.data

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<String>>.emitEmptyList() {
    emit(emptyList())
}
