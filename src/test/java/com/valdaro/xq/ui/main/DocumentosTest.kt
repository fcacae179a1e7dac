/*
 * Robolectric UI tests of the teacher's Documentos screen and its TPs, run through MainActivity
 * with the shared Xq helper and checked against the Firestore and Storage data the app writes.
 * Each test starts from empty data (limpiar in @Before) and closes the activity afterwards
 * (@After). docenteEnDocumentos seeds and signs in the teacher, then taps down to the course's
 * Documentos. elegir answers the system document picker with a temp file that archivo builds.
 * crearTp creates TPs through the view model, and tp looks them up in the database. Scheduled
 * items are made through the view model, so the date pickers are never used.
 */
package com.valdaro.xq.ui.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Subject documents and TPs, from MainActivity: the teacher's HISTORIA course in 3A. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DocumentosTest {
    /**
     * The empty rule launches no activity itself: Xq.abrir starts MainActivity through
     * ActivityScenario, and this rule then drives its Compose tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val xq = Xq(compose)
    /**
     * A getter, so each use asks for the "default" instance again instead of keeping one taken
     * when the test object was built.
     */
    private val db get() = FirebaseFirestore.getInstance("default")

    @Before
    fun limpiar() = xq.limpiar()

    @After
    fun cerrar() { xq.cerrar() }

    /** Signs the teacher in and opens Documentos of HISTORIA · Mañana · 3A; the teacher's uid. */
    private fun docenteEnDocumentos(uid: String = xq.docente("ana@escuela.edu.ar", "Ana Pérez", materia = "Historia")): String {
        // The uid defaults to a newly seeded teacher with the subject Historia; tpConAlumno passes
        // the uid of the teacher it already seeded alongside a student. The taps follow the
        // screens in order: institution, subject, shift, entering the course, then its Documentos
        // tab.
        xq.abrir()
        xq.ingresar("ana@escuela.edu.ar")
        listOf("Normal 1", "HISTORIA", "Turno Mañana", "Entrar al curso", "Documentos").forEach(xq::tocar)
        return uid
    }

    private fun archivo(nombre: String, bytes: Int): Uri {
        // Each file gets its own temp directory, so equal names from several calls never clash.
        val f = File(kotlin.io.path.createTempDirectory("xq").toFile(), nombre)
        // The byte values count up and wrap past 127 through toByte; only the length matters to
        // the tests, e.g. 1200 bytes is checked back from Storage.
        f.writeBytes(ByteArray(bytes) { it.toByte() })
        return Uri.fromFile(f)
    }

    /** Answers the document picker the last tap opened with [uri]. */
    private fun elegir(uri: Uri) {
        // single() throws unless exactly one activity is resumed.
        val a = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        // nextStartedActivityForResult takes the latest launch for a result, so the tap that
        // opened the picker must be the last such launch before this call.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Lets the screen react to the chosen file before the test's next step.
        compose.waitForIdle()
    }

    @Test
    fun subePublicaYBorraMaterialConCuota() {
        val uid = docenteEnDocumentos()
        // Waits for the storage usage line before any upload is made.
        xq.espera("Espacio (")
        xq.tocar("Subir material")
        xq.tocar("Elegir archivo (hasta 20 MB)")
        elegir(archivo("programa.pdf", 1200))
        xq.escribir("Título (opcional)", "Programa")
        xq.tocar("Subir y publicar")
        xq.espera("documento · ")
        val docs = db.collection("documentosAsignaturas").get().result.documents
        assertEquals(1, docs.size)
        // Storage must hold exactly the 1200 bytes that were picked, at the path the Firestore
        // document records.
        assertEquals(1200, FirebaseStorage.getInstance().bytesAt(docs[0].getString("storagePath")!!)!!.size)
        assertTrue(xq.ve("Programa"))
        // A scheduled one (the date picker step through the view model) is published now from its card.
        xq.enVm { it.uploadSubjectDocument(ApplicationProvider.getApplicationContext(), archivo("guia.pdf", 10), "Guía", {}, System.currentTimeMillis() + 86_400_000) }
        xq.espera("Publicar ahora")
        xq.tocar("Publicar ahora")
        // Two documents with publicado true exist only once the scheduled one has been published;
        // waitUntil polls for up to 5 s.
        compose.waitUntil(5_000) { db.collection("documentosAsignaturas").whereEqualTo("publicado", true).get().result.size() == 2 }
        assertTrue(!xq.ve("Publicar ahora"))
        xq.tocar("Eliminar")
        xq.tocar("Confirmar")
        compose.waitUntil(5_000) { db.collection("documentosAsignaturas").get().result.size() == 1 }
        // Past the free plan's 200 MB the upload is refused.
        FirebaseStorage.getInstance().reference.child("documentosAsignaturas/$uid/viejo.bin").putBytes(ByteArray(199 * 1024 * 1024))
        xq.enVm { it.refreshStorageQuota() }
        xq.tocar("Subir material")
        xq.tocar("Elegir archivo (hasta 20 MB)")
        elegir(archivo("grande.pdf", 2 * 1024 * 1024))
        xq.tocar("Subir y publicar")
        // The refusal's snackbar waits behind the earlier ones.
        compose.waitUntil(5_000) { xq.ve("No hay espacio suficiente") || false.also { compose.mainClock.advanceTimeBy(2_000) } }
        // Still one document: the refused upload wrote nothing to the collection.
        assertEquals(1, db.collection("documentosAsignaturas").get().result.size())
    }

    /** A TP of HISTORIA created through the view model (its date pickers aside), due tomorrow. */
    private fun crearTp(titulo: String, publicarEn: Long? = null) = xq.enVm {
        // The due date is two days (2 * 86_400_000 ms) after now. The trailing lambda ignores the
        // completion callback.
        val ahora = System.currentTimeMillis()
        it.createTrabajoPractico(ApplicationProvider.getApplicationContext(), titulo, "Leer el capítulo 2", ahora + 2 * 86_400_000, publicarEn, null, false) {}
    }

    /**
     * Null when no TP has this title, and also when more than one does.
     */
    private fun tp(titulo: String) = db.collection("trabajosPracticos").whereEqualTo("titulo", titulo).get().result.documents.singleOrNull()

    @Test
    fun creaPublicaCierraYBorraTp() {
        docenteEnDocumentos()
        xq.tocar("Trabajos prácticos")
        crearTp("TP 1", publicarEn = System.currentTimeMillis() + 86_400_000)
        xq.espera("TP 1")
        // A TP scheduled for tomorrow is stored with publicado false until "Publicar ahora" is
        // tapped.
        assertEquals(false, tp("TP 1")!!.getBoolean("publicado"))
        xq.tocar("Publicar ahora")
        // The test polls the stored document until publishing has set notificado to true.
        compose.waitUntil(5_000) { tp("TP 1")!!.getBoolean("notificado") == true }
        xq.tocar("Cerrar entregas")
        xq.espera("entregas cerradas")
        assertEquals(true, tp("TP 1")!!.getBoolean("entregaCerrada"))
        xq.tocar("Reabrir entregas")
        // Reopening is checked on the document because the screen's text change isn't awaited.
        compose.waitUntil(5_000) { tp("TP 1")!!.getBoolean("entregaCerrada") == false }
        xq.tocar("Eliminar")
        xq.tocar("Confirmar")
        compose.waitUntil(5_000) { tp("TP 1") == null }
        xq.espera("Todavía no hay trabajos prácticos.")
    }

    /** The teacher creates "TP 2" and the student Bruno, on the teacher's board, signs in instead. */
    private fun tpConAlumno() {
        val uid = xq.docente("ana@escuela.edu.ar", "Ana Pérez", materia = "Historia")
        xq.alumno("bruno@escuela.edu.ar", "Bruno Díaz")
        xq.unirAlumno("ana@escuela.edu.ar", "bruno@escuela.edu.ar")
        docenteEnDocumentos(uid)
        xq.tocar("Trabajos prácticos")
        crearTp("TP 2")
        // The TP is created while the teacher is signed in and stays on screen; the tests then
        // continue from here.
        xq.espera("TP 2")
    }

    /**
     * Counts the submission documents under TP 2. The !! throws if TP 2 is missing.
     */
    private fun entregas() = db.collection("trabajosPracticos").document(tp("TP 2")!!.id).collection("entregas").get().result.size()

    @Test
    fun alumnoEntregaRetiraYVeSuEntrega() {
        tpConAlumno()
        xq.cambiarA("bruno@escuela.edu.ar")
        listOf("Ahora no", "Calendario: fechas y entregas", "TP 2", "Ver trabajo práctico", "Entregar archivo").forEach(xq::tocar)
        elegir(archivo("respuestas.pdf", 300))
        // The student's name followed by " · " marks the submitted file's row.
        xq.espera("Bruno Díaz · ")
        assertTrue(xq.ve("Retirar entrega"))
        assertEquals(1, entregas())
        xq.tocar("Retirar entrega")
        xq.tocar("Confirmar")
        xq.espera("Entregar archivo")
        assertEquals(0, entregas())
    }

    @Test
    fun docenteVeLasEntregas() {
        tpConAlumno()
        val tpId = tp("TP 2")!!.id
        // The submission goes through the backend callable as the student, skipping the picker.
        // llamar signs in before the call and out after it.
        xq.llamar("bruno@escuela.edu.ar", "gestionarEntregaTp",
            mapOf("tpId" to tpId, "fileName" to "respuestas.pdf", "contentType" to "application/pdf", "archivoBase64" to "JVBERi0xLjQ="))
        // llamar ends with signOut on this same FirebaseAuth instance, so the teacher is signed
        // back in before the screen is used.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@escuela.edu.ar", "clave-segura")
        xq.tocar("Ver entregas")
        xq.espera("Bruno Díaz · ")
        // Opening the file downloads it from the backend into the FileProvider's folder for a viewer.
        xq.tocar("respuestas.pdf · 1 KB")
        val a = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        // peekNextStartedActivity doesn't consume the launch; nextStartedActivity below takes it.
        // The download gets up to 10 s.
        compose.waitUntil(10_000) { shadowOf(a).peekNextStartedActivity() != null }
        val visor = shadowOf(a).nextStartedActivity
        // The viewer must get ACTION_VIEW with a content Uri from the entrega-tp authority and the
        // PDF type.
        assertEquals(listOf(Intent.ACTION_VIEW, "com.valdaro.xq.entrega-tp", "application/pdf"), listOf(visor.action, visor.data!!.authority, visor.type))
        // Reading the Uri through contentResolver shows the downloaded file sits where that
        // authority serves it.
        assertEquals("%PDF-1.4", a.contentResolver.openInputStream(visor.data!!)!!.readBytes().decodeToString())
    }
}
