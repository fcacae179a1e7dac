package com.valdaro.xq.ui.main

// Maps a list index to the content type of the item at that position.
internal class AlumnoItemContentType(
    private val contentType: (PizarraAlumno) -> Any?,
    private val items: List<PizarraAlumno>,
) : (Int) -> Any? {
    /**
     * Index must be a valid position in items, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
