/*
 * Orders institution records so those without an espacioId come before those with one.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.InstitucionRecord

private class InstitucionEspacioComparator : Comparator<InstitucionRecord> {
    /**
     * Each side maps null to 0 and non-null to 1, so two records in the same group compare equal.
     */
    override fun compare(a: InstitucionRecord, b: InstitucionRecord): Int =
        compareValues(if (a.espacioId == null) 0 else 1, if (b.espacioId != null) 1 else 0)
}
