/*
 * Orders destination-course options alphabetically by label, ignoring letter case.
 */
package com.valdaro.xq.ui.main

private class CursoDestinoLabelComparator : Comparator<CursoDestinoOption> {
    override fun compare(a: CursoDestinoOption, b: CursoDestinoOption): Int =
        compareValues(a.label.lowercase(), b.label.lowercase())
}
