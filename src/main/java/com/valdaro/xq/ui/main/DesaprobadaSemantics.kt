/*
 * Sets the accessibility state description "Desaprobada" on a Compose semantics node, so screen
 * readers announce that state for it.
 */
package com.valdaro.xq.ui.main

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription

private object DesaprobadaSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semanticsPropertyReceiver: SemanticsPropertyReceiver) {
        semanticsPropertyReceiver.stateDescription = "Desaprobada"
    }
}
