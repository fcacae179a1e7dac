package com.valdaro.xq.ui.main

// Default content type for list items: every item has no specific type.
internal object AlumnoNullContentType : (PizarraAlumno) -> Nothing? {
    /**
     * Returning null for every item puts all items in one shared type.
     */
    override fun invoke(item: PizarraAlumno): Nothing? = null
}
