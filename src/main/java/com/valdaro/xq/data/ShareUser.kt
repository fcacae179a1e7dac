package com.valdaro.xq.data

/** Identidad mínima del usuario que comparte. */
data class ShareUser(val uid: String, val nombre: String, val email: String)
