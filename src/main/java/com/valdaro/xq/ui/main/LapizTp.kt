/*
 * Two pen colours, each paired with its lowercase string value.
 */
package com.valdaro.xq.ui.main

enum class LapizTp(val valor: String) {
    Verde("verde"),
    Rojo("rojo")
}
