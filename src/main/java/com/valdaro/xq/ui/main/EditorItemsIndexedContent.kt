/*
 * Renders one row of the question editor inside a lazy itemsIndexed block. invoke reads the item
 * at the given index as a question and works out its display number and weight text. It builds
 * three callbacks and remembers them in the composer, so they survive recompositions until the
 * state they capture changes. It then passes all of this, plus a PreguntaContent body, to
 * PreguntaEditorMultiple.
 */
package com.valdaro.xq.ui.main

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * The same constructor values serve every row, and the MutableState holders are shared with the
 * callbacks, so a callback writes to the same state the row reads.
 */
internal class EditorItemsIndexedContent(
    private val items: List<*>,
    private val editable: Boolean,
    private val pesosEditados: MutableState<Map<String, String>>,
    private val cambios: MutableState<EvaluativoMultiple>,
    private val imagenes: MutableState<Map<String, String>>,
    private val api: EvaluativosMultipleApi,
    private val guardado: EvaluativoMultiple?,
    private val elegirImagen: ManagedActivityResultLauncher<String, Uri?>,
    private val preguntaImagen: MutableState<String?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // The low bits of changed describe scope (0x6) and index (0x30). When the caller left them
        // undetermined, composer.changed fills in 0x4 or 0x20 for changed and 0x2 or 0x10 for
        // unchanged.
        var dirty = changed
        if (changed and 0x6 == 0) {
            dirty = changed or if (composer.changed(scope)) {
                0x4
            } else {
                0x2
            }
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) {
                0x20
            } else {
                0x10
            }
        }
        // The body runs unless the masked flags equal 0x92, the pattern where scope and index are
        // both unchanged. In that case skipToGroupEnd keeps the previous output.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            // A non-question item here throws ClassCastException, so items must hold only
            // PreguntaMultiple.
            val pregunta = items[index] as PreguntaMultiple
            composer.startReplaceGroup(870184156)
            sourceInformation(
                composer,
                "CN(indice,pregunta)*359@20432L203,363@20665L111,369@21121L989,356@20221L1903:EvaluativosMultipleDocenteView.kt#90wyan",
            )
            // The display number is 1-based: index 0 shows as 1.
            val indice = index + 1
            val preguntaEditable = editable
            // An edited weight stored under the question id takes priority over the stored weight;
            // with no entry, the question's peso is formatted instead.
            val textoPeso = pesosEditados.value[pregunta.id] ?: pregunta.peso.formatearNota()
            sourceInformationMarkerStart(composer, -1634492477, "CC(remember):EvaluativosMultipleDocenteView.kt#9igjgp")
            // The weight callback is rebuilt only when the pesosEditados holder or the question
            // instance changes. Otherwise the remembered one is reused, so the child receives a
            // stable lambda.
            var invalid = composer.changed(pesosEditados) or composer.changedInstance(pregunta)
            var pesoRecordado = composer.rememberedValue()
            if (invalid || pesoRecordado == Composer.Empty) {
                pesoRecordado = PesoEditadoCallback(pregunta, pesosEditados)
                composer.updateRememberedValue(pesoRecordado)
            }
            val onPesoChange = pesoRecordado as (String) -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -1634485113, "CC(remember):EvaluativosMultipleDocenteView.kt#9igjgp")
            // This depends only on the cambios holder, so the same callback serves the row for as
            // long as that holder stays the same.
            invalid = composer.changed(cambios)
            var cambiosRecordado = composer.rememberedValue()
            if (invalid || cambiosRecordado == Composer.Empty) {
                cambiosRecordado = CambiosCallback(cambios)
                composer.updateRememberedValue(cambiosRecordado)
            }
            val onCambiosChange = cambiosRecordado as (PreguntaMultiple) -> Unit
            sourceInformationMarkerEnd(composer)
            // Only offered when more than one question remains
            val onImagen = if (cambios.value.preguntas.size > 1) {
                composer.startReplaceGroup(870746743)
                sourceInformation(composer, "364@20840L243")
                sourceInformationMarkerStart(composer, -1634479381, "CC(remember):EvaluativosMultipleDocenteView.kt#9igjgp")
                // The image callback captures four values, and a change in any of them rebuilds
                // it.
                invalid = composer.changed(cambios) or composer.changedInstance(pregunta) or
                    composer.changed(imagenes) or composer.changed(pesosEditados)
                var imagenRecordada = composer.rememberedValue()
                if (invalid || imagenRecordada == Composer.Empty) {
                    imagenRecordada = ImagenCallback(pregunta, cambios, imagenes, pesosEditados)
                    composer.updateRememberedValue(imagenRecordada)
                }
                val callback = imagenRecordada as () -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
                callback
            } else {
                // An empty group gives both branches the same group structure, so switching
                // between them keeps the slot table consistent.
                composer.startReplaceGroup(870987333)
                composer.endReplaceGroup()
                null
            }
            // The question body is wrapped by rememberComposableLambda under a fixed key, so one
            // lambda instance is kept across recompositions while its captured PreguntaContent is
            // updated.
            PreguntaEditorMultiple(
                indice,
                pregunta,
                preguntaEditable,
                textoPeso,
                onPesoChange,
                onCambiosChange,
                onImagen,
                rememberComposableLambda(
                    2145810557,
                    true,
                    PreguntaContent(
                        pregunta = pregunta,
                        api = api,
                        guardado = guardado,
                        editable = editable,
                        imagenes = imagenes,
                        elegirImagen = elegirImagen,
                        preguntaImagen = preguntaImagen,
                    ),
                    composer,
                    54,
                ),
                composer,
                12582912,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
