package com.valdaro.xq.ui.main

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.StorageReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainScreenViewModel : ViewModel() {

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    private var profileJob: Job? = null
    private var profilePhotoJob: Job? = null

    fun guardarDatosPerfil(datos: DatosPerfil, aceptaTerminos: Boolean) {
        val state = _dashboardState.value
        val firebaseUser = auth?.currentUser?.takeIf { it.uid == state.uid } ?: return
        if (state.isSavingProfile || state.userRole.isBlank()) return

        // Terms are sent only once; an already accepted state never resends them.
        val shouldAcceptTerms = aceptaTerminos && !state.terminosAceptados
        if (datos == state.datosPerfil && !shouldAcceptTerms) return

        val acceptedAt = ahoraIso()
        val authDisplayName = firebaseUser.displayName
        // Set before launching so a repeated call returns early at the isSavingProfile check.
        _dashboardState.update { it.copy(isSavingProfile = true) }
        profileJob = viewModelScope.launch {
            guardarDatosPerfilCoroutine(firebaseUser, state, datos, shouldAcceptTerms, acceptedAt, authDisplayName)
        }
    }

    private fun referenciaFotoPerfil(uid: String): StorageReference =
        FirebaseStorage.getInstance().reference.child("fotosPerfil/$uid/avatar.jpg")

    private fun cargarFotoPerfil(uid: String) {
        if (auth?.currentUser?.uid != uid || profilePhotoJob?.isActive == true) return

        _dashboardState.update { it.copy(isLoadingProfilePhoto = true) }

        profilePhotoJob = viewModelScope.launch {
            try {
                val bytes = try {
                    withTimeout(15_000) { descargarFotoPerfil(uid) }
                } catch (error: StorageException) {
                    // A user without an uploaded photo simply has no avatar.
                    if (error.errorCode != StorageException.ERROR_OBJECT_NOT_FOUND) throw error
                    null
                }
                // The download can outlive a user switch, so the bytes are applied only if the
                // state still belongs to the same uid.
                _dashboardState.update { current ->
                    if (current.uid == uid) current.copy(profilePhotoBytes = bytes) else current
                }
            } catch (error: CancellationException) {
                // A withTimeout expiry is also a CancellationException, so it is rethrown here
                // rather than logged.
                throw error
            } catch (error: Exception) {
                Log.w("Nandu", "No se pudo cargar la foto de perfil", error)
            } finally {
                // Runs on success, failure and cancellation, so the loading flag never stays set
                // for this uid.
                _dashboardState.update { current ->
                    if (current.uid == uid) current.copy(isLoadingProfilePhoto = false) else current
                }
            }
        }
    }

}
