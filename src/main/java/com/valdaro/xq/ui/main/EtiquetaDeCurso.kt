/*
 * Returns the view model's display label for a course option, unchanged.
 */
package com.valdaro.xq.ui.main

private class EtiquetaDeCurso(
    private val viewModel: MainScreenViewModel
) : (CursoDestinoOption) -> String {
    override fun invoke(curso: CursoDestinoOption) = viewModel.etiquetaDeCurso(curso)
}
