/*
 * Orders documentos by createdAt, newest first, by passing the arguments to compareValues in
 * swapped order.
 */
package com.valdaro.xq.ui.main

import java.util.Comparator

class PublicarRecursosDocenteCreatedAtDescendingComparator : Comparator<DocumentoAsignaturaRecord> {
    override fun compare(o1: DocumentoAsignaturaRecord, o2: DocumentoAsignaturaRecord): Int {
        return compareValues(o2.createdAt, o1.createdAt)
    }
}
