package com.valdaro.xq.data

/** Resultado de una búsqueda por email. */
data class UsuarioLookup(val existe: Boolean, val uid: String = "", val email: String = "", val displayName: String = "")
