package com.valdaro.xq.ui.main

/**
 * Unlike the sibling actions, this one delegates to the view model, not ControlInformacion.
 */
internal class AccionesInformacionSubirDocumento(viewModel: MainScreenViewModel) : kotlin.jvm.functions.Function5<android.net.Uri, kotlin.String, kotlin.String?, kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit>, kotlin.Unit> by viewModel::subirDocumentoInformacion
