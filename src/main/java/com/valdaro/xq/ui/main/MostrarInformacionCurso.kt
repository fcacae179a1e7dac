/*
 * Suspends while the view model's informacion shows the course for the state's uid.
 */
package com.valdaro.xq.ui.main

internal suspend fun mostrarInformacionCurso(
    viewModel: MainScreenViewModel,
    state: XqDashboardState,
    curso: CursoDestinoOption
) {
    viewModel.informacion.mostrar(state.uid, curso)
}
