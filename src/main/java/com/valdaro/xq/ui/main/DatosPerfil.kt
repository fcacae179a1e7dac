/*
 * Holds profile and guardian fields as strings that default to empty, and derives registration
 * flags and formatted names from them.
 */
package com.valdaro.xq.ui.main

data class DatosPerfil(
    val nombre: String = "",
    val apellido: String = "",
    val fechaNacimiento: String = "",
    val provincia: String = "",
    val ciudad: String = "",
    val dni: String = "",
    val cuil: String = "",
    val sexo: String = "",
    val tutorNombre: String = "",
    val tutorTelefono: String = "",
    val tutorEmail: String = "",
    val tutorDni: String = ""
) {
    /**
     * True if either part of the name has non-whitespace text.
     */
    internal val nombreRegistrado: Boolean
        get() = nombre.isNotBlank() || apellido.isNotBlank()

    internal val fechaNacimientoRegistrada: Boolean
        get() = fechaNacimiento.isNotBlank()

    // The student's DNI counts as registered only if it normalizes to a valid value
    internal val dniAlumnoRegistrado: Boolean
        get() = normalizarDniDeCuenta(dni) != null

    internal val apellidoYNombre: String
        get() {
            // The pair comes back surname first, then is passed given name first, matching the
            // argument order nombreVisible uses.
            val (apellidoEditado, nombreEditado) = partesNombreParaEditar()
            return formatearApellidoYNombre(nombreEditado, apellidoEditado)
        }

    /**
     * Formats the raw fields and truncates the result to 200 characters.
     */
    val nombreVisible: String
        get() = formatearApellidoYNombre(nombre, apellido).take(200)
}
