/*
 * Message text plus an error flag; since it is private, only code in this file can use it.
 */
package com.valdaro.xq.ui.main

private data class Aviso(val texto: String, val error: Boolean)
