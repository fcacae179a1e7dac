/*
 * Maps a list index, passed as any Number, to the content type of that record.
 */
package com.valdaro.xq.ui.main

private class PizarraPublicacionesTypeAt(
    private val contentType: (PublicacionPizarraRecord) -> Any?,
    private val items: List<PublicacionPizarraRecord>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
