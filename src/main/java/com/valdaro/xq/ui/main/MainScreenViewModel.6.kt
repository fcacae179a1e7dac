package com.valdaro.xq.ui.main

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainScreenViewModel(
    private val appContext: Context?
) : ViewModel() {

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    private var profileJob: Job? = null
    private var sessionDataLoaded = false

    private fun loadSessionData(uid: String) {
        // Loads at most once per view model, and only for the user currently signed in. A stale or
        // foreign uid is ignored.
        if (sessionDataLoaded || auth?.currentUser?.uid != uid) return
        sessionDataLoaded = true
        profileJob = viewModelScope.launch {
            try {
                val rol = loadAccountProfile(uid) ?: return@launch
                startRoleSession(uid, rol)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled load ends quietly instead of showing the
                // retry error.
                throw e
            } catch (e: Exception) {
                // If another user took over while this was loading, the failure belongs to the old
                // session and is dropped.
                if (_dashboardState.value.uid != uid) return@launch
                // Clearing the flag lets retryLoadProfile start a new load.
                sessionDataLoaded = false
                // Wrapped so that a failure to log cannot stop the error state below from being
                // set.
                runCatching { android.util.Log.w("Nandu", "No se pudo cargar el perfil", e) }
                _dashboardState.update { it.copy(profileLoading = false) }
                setFeedback(
                    "No se pudo preparar tu cuenta. Revisá tu conexión y tocá «Reintentar».",
                    true
                )
            }
        }
    }

    fun retryLoadProfile() {
        setFeedback("", false)
        loadSessionData(_dashboardState.value.uid)
    }

    private suspend fun loadAccountProfile(uid: String): String? {
        val firestore = FirebaseFirestore.getInstance("default")
        // Source.SERVER skips the local cache, so an offline start fails into the retry path
        // rather than using a cached profile.
        val snap = firestore.collection("usuarios").document(uid).get(Source.SERVER).await()
        // The user may have changed during the await. Returning null here starts no session.
        if (_dashboardState.value.uid != uid) return null

        // An unknown or missing role becomes null. The state still gets rolCargado = true with an
        // empty role, but no role session starts.
        val rol = snap.getString("rol")?.takeIf {
            it in listOf("alumno", "docente", "preceptor", "directivo")
        }

        val photoUrl = auth?.currentUser
            ?.takeIf { it.uid == uid }
            ?.providerData
            ?.firstOrNull { it.providerId == "google.com" }
            ?.photoUrl
            ?.toString()
            .orEmpty()
        val perfil = leerDatosPerfil(snap.data.orEmpty())
        val nombreRaiz = snap.getString("displayName")?.takeIf { it.isNotBlank() }
            ?: perfil.nombreVisible.takeIf { it.isNotBlank() }
        val terminosAceptados = snap.getBoolean("aceptaTerminosLey25326") == true
        val faltantes = rol?.let { datosFaltantesPerfil(perfil, terminosAceptados, it) }.orEmpty()

        _dashboardState.update {
            it.copy(
                profileLoading = false,
                docenteNombre = nombreRaiz ?: it.docenteNombre,
                docenteEmail = it.docenteEmail.ifBlank {
                    snap.getString("email").orEmpty()
                },
                aceptaTerminosPerfil = terminosAceptados,
                fechaAceptacionPerfil = fechaAceptacionPerfil(snap["terminosAceptadosAt"]),
                rolUsuario = rol.orEmpty(),
                rolCargado = true,
                datosPerfilFaltantes = faltantes,
                datosPerfil = perfil,
                authPhotoUrl = photoUrl,
                estudianteAppMode = rol == "alumno",
                activeSection = if (rol == "alumno") DashboardSection.PIZARRA else it.activeSection,
                suscripcion = if (rol == "alumno") SuscripcionStateInfo("free_alumno", false, 0) else it.suscripcion
            )
        }
        return rol
    }

    private fun startRoleSession(uid: String, role: String) {
        cargarFotoPerfil(uid)
        if (role == "alumno") {
            startAlumnoSync(uid)
        } else {
            refreshSubscriptionState(syncRemote = false)
            refreshFromFirestore(uid)
            registrarEquipoDocente(uid)
        }
    }

    private fun registrarEquipoDocente(uid: String) {
        val appContext = appContext ?: return
        viewModelScope.launch {
            equipoDocente.registrar(appContext, uid)
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so each call builds its own. The output is UTC with
     * milliseconds, 24 characters long.
     */
    private fun ahoraIso(fecha: Date = Date()): String {
        val formato = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formato.timeZone = TimeZone.getTimeZone("UTC")
        return formato.format(fecha)
    }

    /**
     * A Timestamp is first turned into the same ISO string, so both stored shapes go through
     * fechaCortaAr. Other types give null.
     */
    fun fechaAceptacionPerfil(valor: Any?): String? = when (valor) {
        is String -> fechaCortaAr(valor)
        is Timestamp -> fechaCortaAr(ahoraIso(valor.toDate()))
        else -> null
    }

    private suspend fun guardarPerfilInicial(
        uid: String,
        email: String,
        nombreDeCuenta: String?,
        rol: String,
        datosAlumno: DatosPerfil?
    ): String {
        val ahora = ahoraIso()
        val firestore = FirebaseFirestore.getInstance("default")
        val ref = firestore.collection("usuarios").document(uid)

        // Only fills in the fields the user document is still missing.
        return firestore.runTransaction { transaccion ->
            val snap = transaccion.get(ref)
            // A stored role outside OPCIONES_ROL counts as absent and is overwritten with the
            // passed role.
            val rolExistente = snap.getString("rol")?.takeIf {
                it in OPCIONES_ROL.map { opt -> opt.clave }
            }
            val rolFinal = rolExistente ?: rol
            val perfilExistente = leerDatosPerfil(snap.data.orEmpty())

            buildMap<String, Any> {
                if (!snap.contains("uid")) put("uid", uid)

                if (snap.getString("email").isNullOrBlank() && email.isNotBlank()) {
                    put("email", email)
                }

                if (rolExistente == null) put("rol", rolFinal)

                // The acceptance time is written only with the flag, so an earlier acceptance
                // keeps its date.
                if (snap.getBoolean("aceptaTerminosLey25326") != true) {
                    put("aceptaTerminosLey25326", true)
                    put("terminosAceptadosAt", ahora)
                }

                if (!snap.exists()) put("createdAt", ahora)

                // Student names are written once. Otherwise the account name is used only while
                // all three name fields are blank.
                if (rolFinal == "alumno" && datosAlumno != null && !perfilExistente.nombreRegistrado) {
                    put("nombre", datosAlumno.nombre)
                    put("apellido", datosAlumno.apellido)
                    put("displayName", datosAlumno.nombreVisible)
                } else if (!nombreDeCuenta.isNullOrBlank() &&
                    listOf("displayName", "nombre", "apellido").all {
                        snap.getString(it).isNullOrBlank()
                    }
                ) {
                    put("displayName", nombreDeCuenta)
                }

                if (
                    rolFinal == "alumno" &&
                    !perfilExistente.dniAlumnoRegistrado &&
                    datosAlumno != null
                ) {
                    put("dni", datosAlumno.dni)
                }

                // updatedAt is added only with a real change, so an already complete document
                // causes no write.
                if (isNotEmpty()) put("updatedAt", ahora)
            }.let { updates ->
                if (updates.isNotEmpty()) transaccion.set(ref, updates, SetOptions.merge())
            }

            rolFinal
        }.await()
    }

}
