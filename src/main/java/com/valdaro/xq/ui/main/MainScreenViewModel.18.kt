package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.EspacioInfo
import com.valdaro.xq.data.ShareBundle
import com.google.firebase.Firebase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.functions.functions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainScreenViewModel : ViewModel() {

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    private var recursosColegasJob: Job? = null
    private var mensajesDirectosListener: ListenerRegistration? = null
    private var documentosPropios: List<DocumentoAsignaturaRecord> = emptyList()
    private var trabajosPropios: List<TrabajoPracticoRecord> = emptyList()
    private val closingEspacioIds = mutableSetOf<String>()
    private val espacioJobs = mutableMapOf<String, Job>()

    private fun publicarRecursosDocente() {
        val uidsPropios = documentosPropios.map { it.id }.toSet()
        val ckeysPropios = trabajosPropios.map { it.id }.toSet()
        // On a duplicate id the user's own record wins and the colleague's copy is dropped;
        // documents sort by id descending, trabajos by id ascending.
        val docs = (documentosPropios + recursosColegas.first.filterNot { it.id in uidsPropios })
            .sortedByDescending { it.id }
        val tps = (trabajosPropios + recursosColegas.second.filterNot { it.id in ckeysPropios })
            .sortedBy { it.id }
        _dashboardState.update { it.copy(trabajosCompartidos = tps, documentosCompartidos = docs) }
    }

    // Recursos de colegas obtenidos del backend (documentos, trabajos prácticos).
    private var recursosColegas: Pair<List<DocumentoAsignaturaRecord>, List<TrabajoPracticoRecord>> =
        emptyList<DocumentoAsignaturaRecord>() to emptyList()

    private fun cargarRecursosColegas() {
        val auth = getAuth() ?: return
        val user = auth.currentUser ?: return
        val uid = user.uid ?: return
        // In read-only student mode no colleague resources are requested.
        if (_dashboardState.value.isAlumnoReadOnly) return
        // Cancels the previous request so that a slower, older response cannot overwrite a newer
        // one.
        recursosColegasJob?.cancel()
        recursosColegasJob = viewModelScope.launch {
            try {
                val functions = Firebase.functions("us-central1")
                val raw = functions.getHttpsCallable("obtenerRecursosColegas")
                    .call().await().getData() as? Map<*, *>
                // Descarta la respuesta si el usuario cambió mientras tanto.
                if (getAuth()?.currentUser?.uid != uid) return@launch
                recursosColegas = parseRecursosPizarra(raw)
                publicarRecursosDocente()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Los errores se ignoran; se conservan los recursos anteriores.
            }
        }
    }

    // Listener en tiempo real de usuarios/{uid}/mensajesDirectos. En modo alumno solo se
    // escuchan los mensajes marcados con conAlumno.
    private fun startDirectMessagesListener(uid: String) {
        // If the instance cannot be obtained, no listener is registered.
        val fs = runCatching { FirebaseFirestore.getInstance("default") }.getOrNull() ?: return
        var ref: com.google.firebase.firestore.Query = fs.collection("usuarios").document(uid)
            .collection("mensajesDirectos")
        if (_dashboardState.value.isAlumnoReadOnly) {
            ref = ref.whereEqualTo("conAlumno", true)
        }
        mensajesDirectosListener = ref
            .orderBy("createdAt", com.google.firebase.firestore.Query.Direction.DESCENDING)
            .addSnapshotListener { qs, err ->
                if (err != null || qs == null) return@addSnapshotListener
                // Ignores snapshots that arrive after the dashboard has switched to another uid.
                if (_dashboardState.value.uid != uid) return@addSnapshotListener
                val msgs = qs.documents.map { d ->
                    MensajeDirectoRecord(
                        id = d.id,
                        direccion = d.getString("direccion") ?: "",
                        contactoNombre = d.getString("contactoNombre") ?: "",
                        contactoEmail = d.getString("contactoEmail") ?: "",
                        titulo = d.getString("titulo") ?: "",
                        cuerpo = d.getString("cuerpo") ?: "",
                        createdAt = d.getString("createdAt") ?: "",
                        leido = d.getBoolean("leido") == true,
                        contactoUid = d.getString("contactoUid") ?: "",
                        contactoRol = d.getString("contactoRol") ?: "docente",
                    )
                }
                _dashboardState.update { it.copy(mensajesDirectos = msgs) }
            }
    }

    // Firma de los espacios y sus miembros; al cambiar se recargan los recursos de colegas.
    private var firmaEspaciosColegas: String? = null

    internal fun onEspaciosChanged(uid: String, list: List<EspacioInfo>) {
        val previos = _dashboardState.value.espacios
        // Re-suscribe de forma idempotente a cada espacio presente.
        val idsActuales = list.map { it.id }.toSet()
        for (esp in list) subscribeEspacio(esp.id)
        // Ids that still have a job but are missing from the new list; their jobs are cancelled
        // and their local data is cleared.
        val eliminados = espacioJobs.keys.filter { it !in idsActuales }
        var cambioEnPropios = false
        for (id in eliminados) {
            if (previos.find { it.id == id }?.ownerUid == uid) {
                cambioEnPropios = true
            }
            espacioJobs.remove(id)?.cancel()
            // Borra los datos locales del espacio que ya no está en la lista.
            applyEspacioData(id, ShareBundle())
        }
        _dashboardState.update { it.copy(espacios = list) }
        // Si se quitó un espacio propio y no hay cierres en curso, recarga los datos personales.
        if (cambioEnPropios && closingEspacioIds.isEmpty()) {
            reloadPersonalData(uid)
        }
        // Firma solo de miembros: recarga los recursos de colegas cuando se agregan/remueven
        // colegas, no en cada snapshot del espacio.
        val firma = list.map { e -> "${e.id}:${e.miembros.sorted().joinToString(",")}" }
            .sorted()
            .joinToString("|")
        // The signature starts as null, so the first call always loads colleague resources.
        if (firma != firmaEspaciosColegas) {
            firmaEspaciosColegas = firma
            cargarRecursosColegas()
        }
    }

}
