/*
 * Forwards each emitted active-device value to the view model, together with the uid given at
 * construction.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.ActiveMobileDevice
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveDeviceCollector(
    private val viewModel: MainScreenViewModel,
    private val uid: String
) : FlowCollector<ActiveMobileDevice?> {
    override suspend fun emit(value: ActiveMobileDevice?) {
        viewModel.onActiveDeviceChanged(value, uid)
    }
}
