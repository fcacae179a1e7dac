/*
 * Main screen state: loading, failed with a throwable, or loaded with strings.
 */
package com.valdaro.xq.ui.main

sealed interface MainScreenUiState {
    object Loading : MainScreenUiState
    data class Error(val throwable: Throwable) : MainScreenUiState
    data class Success(val data: List<String>) : MainScreenUiState
}
