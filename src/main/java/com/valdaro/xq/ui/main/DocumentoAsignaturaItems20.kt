/*
 * Renders one lazy-list row: the DocumentoAsignaturaRecord at the given index goes into a
 * full-width Card through AlumnoCardContent, along with the Context held since construction.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class DocumentoAsignaturaItems20(
    private val items: List<DocumentoAsignaturaRecord>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                        // The index must lie in 0 until items.size, or the list access throws.
                        val documento = items[index]
                        Card(modifier = Modifier.fillMaxWidth()) {
                            AlumnoCardContent(
                                document = documento,
                                context = context
                            )
                        }
    }
}
