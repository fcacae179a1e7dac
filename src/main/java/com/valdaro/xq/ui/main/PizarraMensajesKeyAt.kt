/*
 * Maps a list index, passed as any Number, to the key of that record.
 */
package com.valdaro.xq.ui.main

private class PizarraMensajesKeyAt(
    private val key: (MensajeProgramadoRecord) -> Any,
    private val items: List<MensajeProgramadoRecord>,
) : (Any?) -> Any {
    override fun invoke(index: Any?): Any = key(items[(index as Number).toInt()])
}
