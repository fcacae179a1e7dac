/*
 * Orders trabajos prácticos by vencimientoMillis ascending, so the smallest value comes first.
 */
package com.valdaro.xq.ui.main

import java.util.Comparator

class ParseRecursosPizarraVencimientoComparator : Comparator<TrabajoPracticoRecord> {
    override fun compare(o1: TrabajoPracticoRecord, o2: TrabajoPracticoRecord): Int {
        return compareValues(o1.vencimientoMillis, o2.vencimientoMillis)
    }
}
