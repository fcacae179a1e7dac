package com.valdaro.xq.ui.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class CorreccionTpEditorModel : ViewModel() {
    /** Identifica la entrega a la que pertenece el estado. */
    var clave: String? = null

    /** La última corrección guardada de esta entrega. */
    var guardada: CorreccionTp? = null

    /**
     * Compose state, so changes recompose. clave and guardada are plain fields and don't.
     */
    var correccion by mutableStateOf<CorreccionTp?>(null)

    /** Audios recién grabados. */
    var audios by mutableStateOf<Map<String, ByteArray>>(emptyMap())

    var guardando by mutableStateOf(false)

    /**
     * guardando is left untouched.
     */
    fun reiniciar(nueva: String? = null) {
        clave = nueva
        correccion = null
        guardada = null
        audios = emptyMap()
    }

    /**
     * Afterwards correccion and guardada hold the same value.
     */
    fun aplicarGuardada(valor: CorreccionTp) {
        correccion = valor
        guardada = valor
        audios = emptyMap()
    }
}
