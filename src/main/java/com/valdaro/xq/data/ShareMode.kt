/*
 * Two sharing modes, each pairing a lookup key with a display label.
 */
package com.valdaro.xq.data

enum class ShareMode(val key: String, val label: String) {
    COPIA("copia", "Copia"),
    COLABORATIVO("colaborativo", "Colaborativo");

    companion object {
        /**
         * Null or unknown keys fall back to COPIA.
         */
        fun fromKey(key: String?): ShareMode = entries.firstOrNull { it.key == key } ?: COPIA
    }
}
