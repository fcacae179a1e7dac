/*
 * Maps an index to the key of the record at that position in items.
 */
package com.valdaro.xq.ui.main

class MensajesDirectosItemsKey(
    private val key: Function1<MensajeDirectoRecord, String>,
    private val items: List<MensajeDirectoRecord>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
