/*
 * Turns a share handler plus one institution record into a no-argument callback.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.InstitucionRecord

internal class CompartirInstitucionAction(
    private val onCompartir: (InstitucionRecord) -> Unit,
    private val inst: InstitucionRecord
) : () -> Unit {
    override fun invoke() {
        onCompartir(inst)
    }
}
