package com.valdaro.xq.ui.main

import androidx.core.content.FileProvider

/** Provider propio para la foto de perfil. */
class FotoPerfilFileProvider : FileProvider()
