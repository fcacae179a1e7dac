/*
 * Exposes viewModel.subirDocumentoInformacion, taking a Uri, two strings and two callbacks, as a
 * function object.
 */
package com.valdaro.xq.ui.main

internal class AccionesInformacionSubirDocumento(viewModel: MainScreenViewModel) : (android.net.Uri, String, String?, () -> Unit, (String) -> Unit) -> Unit by viewModel::subirDocumentoInformacion
