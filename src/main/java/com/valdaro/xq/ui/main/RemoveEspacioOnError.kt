/*
 * Drops one espacio's data from the view model through removeEspacioData.
 */
package com.valdaro.xq.ui.main

internal fun MainScreenViewModel.removeEspacioOnError(espacioId: String) {
    removeEspacioData(espacioId)
}
