package com.valdaro.xq.ui.main

import kotlinx.coroutines.tasks.await

// Descarga como máximo 1 MiB
internal suspend fun MainScreenViewModel.cargarFotoPerfilFoto(uid: String): ByteArray? =
    referenciaFotoPerfil(uid).getBytes(1_048_576L).await()
