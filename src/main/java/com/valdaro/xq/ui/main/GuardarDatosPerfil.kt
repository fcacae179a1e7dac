/*
 * Saves a user's personal profile in Firestore inside a transaction and copies the stored result
 * into the dashboard state. The suspend function reads the current document and aborts if the
 * stored role no longer matches the role in state. It writes only the computed changes, then
 * rebuilds the displayed name, terms status and missing fields from the merged profile. Both the
 * success and failure paths clear the saving flag and post feedback, unless another user's uid is
 * on the dashboard by then.
 */
package com.valdaro.xq.ui.main

import android.util.Log
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

/**
 * Passes the profile data and the terms acceptance to the view model unchanged.
 */
private class GuardarDatosPerfil(
    private val viewModel: MainScreenViewModel
) : (DatosPerfil, Boolean) -> Unit {
    override fun invoke(datos: DatosPerfil, aceptaTerminos: Boolean) = viewModel.guardarDatosPerfil(datos, aceptaTerminos)
}

internal suspend fun guardarDatosPerfil(
    user: FirebaseUser,
    model: MainScreenViewModel,
    state: XqDashboardState,
    datos: DatosPerfil,
    aceptaTerminosAhora: Boolean,
    ahora: String,
    nombreDeCuenta: String?,
) {
    try {
        val db = FirebaseFirestore.getInstance("default")
        val referenciaPerfil = db.collection("usuarios").document(user.uid)
        // The transaction yields a Pair of the merged profile map and whether this save found data
        // already stored. Every value in it is derived from the read made inside the same
        // transaction.
        val transaccion = db.runTransaction { transaction ->
            val perfilActual = transaction.get(referenciaPerfil).data.orEmpty()
            // A mismatch, including a missing rol field, throws and lands in the generic catch
            // below, which reports an error.
            if (perfilActual["rol"] != state.userRole) {
                throw IllegalStateException("El rol del perfil cambió.")
            }
            val datosActuales = leerDatosPerfil(perfilActual)
            // Acceptance is sent only when it is requested now and the stored document does not
            // already hold true, so repeated acceptance adds no new change.
            val aceptacionEnviada = aceptaTerminosAhora &&
                perfilActual["aceptaTerminosLey25326"] != true
            val cambios = cambiosDatosPerfil(
                anterior = state.datosPerfil,
                nuevo = datos,
                rol = state.userRole,
                aceptaTerminosAhora = aceptacionEnviada,
                ahora = ahora,
                vigente = datosActuales,
            )
            // True when the starting state lacked the field, the form now has it, and the stored
            // document already had it before this write. Example: false, true, true gives true,
            // which selects the "already had data" message.
            val nombreCompletadoAhora =
                !state.datosPerfil.nombreRegistrado &&
                    datos.nombreRegistrado &&
                    datosActuales.nombreRegistrado
            val nacimientoCompletadoAhora =
                !state.datosPerfil.fechaNacimientoRegistrada &&
                    datos.fechaNacimientoRegistrada &&
                    datosActuales.fechaNacimientoRegistrada
            // The DNI check applies only when the state is alumno read-only.
            val dniAlumnoCompletadoAhora =
                state.isAlumnoReadOnly &&
                    !state.datosPerfil.dniAlumnoRegistrado &&
                    datos.dniAlumnoRegistrado &&
                    datosActuales.dniAlumnoRegistrado
            // With no changes the transaction only reads.
            if (cambios.isNotEmpty()) {
                transaction.set(referenciaPerfil, cambios, SetOptions.merge())
            }
            // The merged map is built locally from the read and the changes, so it shows the write
            // without a second read.
            combinarDatosPerfil(perfilActual, cambios) to (
                nombreCompletadoAhora ||
                    nacimientoCompletadoAhora ||
                    dniAlumnoCompletadoAhora
                )
        }.await()
        val perfilActualizado = transaccion.first
        // Results are dropped if the dashboard now belongs to another uid, although the write has
        // already been committed.
        if (model._dashboardState.value.uid != user.uid) return
        val datosGuardados = leerDatosPerfil(perfilActualizado)
        val terminosAceptados = perfilActualizado["aceptaTerminosLey25326"] == true
        // The name falls back in order: stored displayName, the saved visible name, the account
        // name, then the email before '@'.
        model._dashboardState.update { current ->
            current.copy(isSavingProfile = false, datosPerfil = datosGuardados).let { activo ->
                activo.copy(
                    docenteNombre = (perfilActualizado["displayName"] as? String)
                        .orEmpty()
                        .ifBlank { datosGuardados.nombreVisible }
                        .ifBlank { nombreDeCuenta.orEmpty() }
                        .ifBlank { current.docenteEmail.substringBefore('@') },
                    fechaTerminosAceptados = model.fechaAceptacionPerfil(perfilActualizado["terminosAceptadosAt"]),
                    missingProfileFields = datosFaltantesPerfil(
                        datos = datosGuardados,
                        terminosAceptados = terminosAceptados,
                        rol = state.userRole,
                    ),
                    terminosAceptados = terminosAceptados,
                )
            }
        }
        model.setFeedback(
            message = if (transaccion.second) {
                "Tu cuenta ya tenía datos personales confirmados."
            } else {
                "Tus datos se guardaron."
            },
            isError = false,
        )
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so it ends the coroutine instead of being shown as a failed
        // save.
        throw cancellation
    } catch (exception: Exception) {
        // Wrapped so that a failure of logging itself cannot escape this error path.
        runCatching { Log.w("Nandu", "No se pudo guardar el perfil", exception) }
        if (model._dashboardState.value.uid != user.uid) return
        model._dashboardState.update { current ->
            current.copy(isSavingProfile = false)
        }
        model.setFeedback(
            message = "No se pudieron guardar tus datos. Revisá tu conexión e intentá de nuevo.",
            isError = true,
        )
    }
}
