package com.valdaro.xq.ui.main

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.fcm.FcmCourseManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// This file shows part of the MainScreenViewModel class. This part holds the routine that saves
// or clears the user's profile photo in the background, and the helpers that check whether the
// active course resource belongs to the user and list the active subject's documents.
// Used here, declared in other parts:
//   internal fun getAuth(): FirebaseAuth?
//   private fun activeGroupEspacio(state: XqDashboardState): String?
//   internal fun setFeedback(message: String, isError: Boolean)
//   internal fun referenciaFotoPerfil(uid: String): StorageReference
class MainScreenViewModel : ViewModel() {
    // Perfil
    private var profilePhotoJob: Job? = null

    internal lateinit var _dashboardState: MutableStateFlow<XqDashboardState>

    fun guardarFotoPerfil(foto: ByteArray?) {
        val estadoActual = _dashboardState.value
        val uid = estadoActual.uid
        if (getAuth()?.currentUser?.uid != uid) return
        // Allows only one update at a time, and only for a user with a role.
        if (estadoActual.isUpdatingProfilePhoto || estadoActual.userRole.isBlank()) return
        // Rejects an empty array and anything above 1,048,576 bytes.
        if (foto != null && foto.size !in 1..PROFILE_PHOTO_MAX_BYTES) return

        _dashboardState.update {
            it.copy(
                fotoPerfil = foto ?: it.fotoPerfil,
                isUpdatingProfilePhoto = true
            )
        }

        profilePhotoJob = viewModelScope.launch {
            try {
                val documento = referenciaFotoPerfil(uid)
                // A null photo removes the stored one.
                val guardada = withTimeoutOrNull(45_000L) {
                    if (foto != null) {
                        documento.putBytes(foto).await()
                    } else {
                        documento.delete().await()
                    }
                    true
                }
                // A null from withTimeoutOrNull means 45 seconds passed, so it is rethrown to run
                // the rollback below.
                if (guardada != true) {
                    throw IllegalStateException("Se agotó el tiempo para actualizar la foto de perfil.")
                }
                // If a different user is now in the state, this result is dropped so it does not
                // touch their profile.
                if (_dashboardState.value.uid != uid) return@launch
                _dashboardState.update {
                    it.copy(fotoPerfil = foto)
                }
                setFeedback(
                    if (foto == null) "Quitaste tu foto de perfil." else "Guardamos tu foto de perfil.",
                    false
                )
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                Log.w("Nandu", "No se pudo actualizar la foto de perfil", ex)
                if (_dashboardState.value.uid != uid) return@launch
                _dashboardState.update {
                    // Restores the photo from the snapshot taken before the optimistic update, not
                    // the current state.
                    it.copy(fotoPerfil = estadoActual.fotoPerfil)
                }
                setFeedback(
                    "No pudimos actualizar la foto. Volvé a intentarlo.",
                    true
                )
            } finally {
                _dashboardState.update {
                    // Clears the busy flag only for the same user, and also after a timeout,
                    // failure or cancellation.
                    if (it.uid == uid) it.copy(isUpdatingProfilePhoto = false) else it
                }
            }
        }
    }

    private companion object {
        /** Tamano maximo permitido para la foto de perfil. */
        const val PROFILE_PHOTO_MAX_BYTES = 1024 * 1024
    }

    fun isActiveCourseResourceOwner(): Boolean {
        val state = _dashboardState.value
        if (!state.isLoggedIn || state.isAlumnoReadOnly) return false
        // With no active espacio, or one not found in the list, the user counts as owner.
        val espacioId = activeGroupEspacio(state) ?: return true
        return state.espacios
            .firstOrNull { it.id == espacioId }
            ?.let { it.ownerUid == state.uid }
            ?: true
    }

    fun activeSubjectDocuments(): List<DocumentoAsignaturaRecord> {
        val state = _dashboardState.value
        if (state.activeMateria.equals("Sin asignatura seleccionada", ignoreCase = true)) {
            return emptyList()
        }

        val institucion = FcmCourseManager.normalizeCoursePart(state.activeInstitucion)
        val turno = FcmCourseManager.normalizeCoursePart(state.activeTurno)
        val division = FcmCourseManager.normalizeCoursePart(state.activeDivision)
        val asignatura = FcmCourseManager.normalizeCoursePart(state.activeMateria)

        // Both sides are normalized, so a match does not depend on how each value was written.
        return state.documentosAsignaturas.filter { documento ->
            FcmCourseManager.normalizeCoursePart(documento.institucion) == institucion &&
                FcmCourseManager.normalizeCoursePart(documento.turno) == turno &&
                FcmCourseManager.normalizeCoursePart(documento.division) == division &&
                FcmCourseManager.normalizeCoursePart(documento.asignatura) == asignatura
        }
    }
}
