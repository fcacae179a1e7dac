/*
 * Forwards each ShareBundle received from a flow to the view model, paired with the espacio id
 * fixed when the collector was built.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.ShareBundle
import kotlinx.coroutines.flow.FlowCollector

internal class EspacioCollector(
    private val model: MainScreenViewModel,
    private val espacioId: String
) : FlowCollector<ShareBundle> {
    override suspend fun emit(value: ShareBundle) { model.applyEspacioData(espacioId, value) }
}
