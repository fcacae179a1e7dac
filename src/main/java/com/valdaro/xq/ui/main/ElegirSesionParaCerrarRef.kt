package com.valdaro.xq.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes sesion, which may be null, to elegirSesionParaCerrar. The receiver must be a
 * MainScreenViewModel.
 */
internal class ElegirSesionParaCerrarRef(receiver: Any) : FunctionReferenceImpl(1,
    receiver, MainScreenViewModel::class.java, "elegirSesionParaCerrar", "elegirSesionParaCerrar(Ljava/lang/String;)V", 0
), (String?) -> Unit {
    override fun invoke(sesion: String?) { (this.receiver as MainScreenViewModel).elegirSesionParaCerrar(sesion) }
}
