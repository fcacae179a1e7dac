/*
 * Exposes the view model's tab navigation as a one-argument function value.
 */
package com.valdaro.xq.ui.main

private class IrAPestanaReference(
    private val viewModel: MainScreenViewModel,
) : Function1<PestanaPrincipal, Unit> {
    override fun invoke(pestana: PestanaPrincipal) {
        viewModel.irAPestana(pestana)
    }
}
