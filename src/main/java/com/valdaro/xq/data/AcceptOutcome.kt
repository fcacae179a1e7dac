package com.valdaro.xq.data

/**
 * Sealed, so a when over an outcome must handle Copied, Joined and NotAvailable; only NotAvailable
 * has no institution.
 */
sealed interface AcceptOutcome {
    /** El código existía y se copió el paquete. */
    data class Copied(
        val institucion: String,
        val fromNombre: String,
        val bundle: ShareBundle
    ) : AcceptOutcome

    /** El código era una invitación de trabajo → quedaste en el espacio. */
    data class Joined(
        val institucion: String,
        val fromNombre: String,
        val espacioId: String
    ) : AcceptOutcome

    /** No hay paquete disponible con ese código; [estado] dice por qué. */
    data class NotAvailable(val estado: String) : AcceptOutcome
}
