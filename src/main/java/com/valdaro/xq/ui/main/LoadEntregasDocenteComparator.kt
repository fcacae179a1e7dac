/*
 * Orders submission records by student name, ignoring case.
 */
package com.valdaro.xq.ui.main

internal class LoadEntregasDocenteComparator : Comparator<EntregaTpRecord> {
    override fun compare(
        a: EntregaTpRecord,
        b: EntregaTpRecord
    ): Int = compareValues(
        a.alumnoNombre.lowercase(),
        b.alumnoNombre.lowercase()
    )
}
