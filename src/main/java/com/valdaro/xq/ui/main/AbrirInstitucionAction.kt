/*
 * Binds an institution record into a no-argument callback that forwards it to abrirInstitucion.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.InstitucionRecord

internal class AbrirInstitucionAction(
    private val viewModel: MainScreenViewModel,
    private val inst: InstitucionRecord
) : () -> Unit {
    override fun invoke() {
        viewModel.abrirInstitucion(inst)
    }
}
