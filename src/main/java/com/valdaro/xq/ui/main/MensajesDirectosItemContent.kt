/*
 * Renders one direct-message row of a lazy list by taking the record at the given index and
 * handing it to MensajeDirectoCard along with callbacks. The shared MutableState holders for the
 * draft fields are passed to prepararRespuesta when a reply starts while the body is blank.
 * Otherwise the message is parked in respuestaPendienteDelegate to await confirmation. Delete only
 * stores the id in idParaEliminarDelegate and removes nothing itself, and read reports the id
 * through onRead.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class MensajesDirectosItemContent(
    private val items: List<MensajeDirectoRecord>,
    private val isSending: Boolean,
    private val cuerpoDelegate: MutableState<String>,
    private val respuestaPendienteDelegate: MutableState<MensajeDirectoRecord?>,
    private val isAlumno: Boolean,
    private val docenteElegidoDelegate: MutableState<String>,
    private val emailDelegate: MutableState<String>,
    private val tituloDelegate: MutableState<String>,
    private val onFormularioChange: (Boolean) -> Unit,
    private val onRead: (String) -> Unit,
    private val idParaEliminarDelegate: MutableState<String?>,
    private val docentesHabilitados: List<String>
) {
    /**
     * Must run inside composition, and index must fall within items or the list lookup throws.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val mensaje = items[index]
        // Locals captured by the callbacks below, so each card uses the values read in this
        // composition.
        val isSending = isSending
        val isAlumno = isAlumno
        val docentesHabilitados = docentesHabilitados
        MensajeDirectoCard(
            mensaje = mensaje,
            isSending = isSending,
            puedeResponder = puedeResponder(isAlumno = isAlumno, docentesHabilitados = docentesHabilitados, mensaje = mensaje),
            onReply = {
                // An unsent draft body must be confirmed before it is replaced by the reply
                if (cuerpoDelegate.value.isBlank()) {
                    prepararRespuesta(
                        isAlumno = isAlumno,
                        onFormularioChange = onFormularioChange,
                        onRead = onRead,
                        docenteElegidoDelegate = docenteElegidoDelegate,
                        emailDelegate = emailDelegate,
                        tituloDelegate = tituloDelegate,
                        cuerpoDelegate = cuerpoDelegate,
                        mensaje = mensaje
                    )
                } else {
                    // This leaves every form field, including the existing draft, untouched.
                    respuestaPendienteDelegate.value = mensaje
                }
            },
            onRead = { onRead(mensaje.id) },
            onDelete = { idParaEliminarDelegate.value = mensaje.id }
        )
    }
}
