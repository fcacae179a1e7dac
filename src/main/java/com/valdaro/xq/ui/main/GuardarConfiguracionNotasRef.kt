/*
 * Adapts guardarConfiguracionNotas to a suspending two-argument function value, passing both
 * configurations in the same order and returning its Boolean result.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.ConfiguracionNotas

internal class GuardarConfiguracionNotasRef(private val receiver: MainScreenViewModel) : suspend (ConfiguracionNotas, ConfiguracionNotas) -> Boolean {
    override suspend fun invoke(configuracion: ConfiguracionNotas, inicial: ConfiguracionNotas): Boolean = receiver.guardarConfiguracionNotas(configuracion, inicial)
}
