/*
 * Turns a per-record content-type function into an index-based one by looking up items at that
 * index.
 */
package com.valdaro.xq.ui.main

class MensajesDirectosItemsContentType(
    private val contentType: Function1<MensajeDirectoRecord, Any?>,
    private val items: List<MensajeDirectoRecord>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
