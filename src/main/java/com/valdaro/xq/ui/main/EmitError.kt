/*
 * Wraps a throwable in MainScreenUiState.Error and emits it to the flow's collector.
 */
package com.valdaro.xq.ui.main

import kotlinx.coroutines.flow.FlowCollector

@Suppress("TooGenericExceptionCaught", "InstanceOfCheck")
private suspend inline fun FlowCollector<MainScreenUiState>.emitError(e: Throwable) {
    emit(MainScreenUiState.Error(e))
}
