package com.valdaro.xq.ui.main

/** Acción de tarjeta de materia: abre la materia por su nombre. */
internal class AbrirMateriaAction(
    private val viewModel: MainScreenViewModel,
    private val materia: MateriaResumen,
) : () -> Unit {
    /**
     * Only materia.nombre reaches the view model; other summary fields are ignored.
     */
    override fun invoke() {
        viewModel.abrirMateria(materia.nombre)
    }
}
