/*
 * Runs one end-to-end correction of a practical assignment: a teacher creates it through the view
 * model, a linked student submits two PNG pages through a backend call, and the teacher annotates,
 * grades and saves from the correction editor. The test then reopens the editor to check the
 * correction came back from storage, switches to the student account and plays the audio pin,
 * capturing the bytes the player reads through a ShadowMediaPlayer provider. The steps must run in
 * this order, as each relies on the documents the previous one wrote.
 */
package com.valdaro.xq.ui.main

import android.Manifest
import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The TP correction editor from MainActivity: Ana corrects the two photos Bruno handed in for "TP 3". */
@RunWith(RobolectricTestRunner::class)
class CorreccionTpTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val xq = Xq(compose)
    private val db get() = FirebaseFirestore.getInstance("default")
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun limpiar() = xq.limpiar()

    @After
    fun cerrar() { xq.cerrar() }

    /**
     * Encodes a real PNG, 300 px high and the given width, with the pixels BufferedImage starts
     * with; widths 200 and 400 give the two pages different sizes.
     */
    private fun png(ancho: Int) =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(ancho, 300, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * Matches by substring, so any description containing this text counts as a delivered photo.
     */
    private val enFoto = hasContentDescription("Foto entregada", substring = true)

    private fun foto() = compose.onNode(enFoto)

    private fun abrirCorreccion() {
        xq.tocar("Ver fotos y corrección")
        // Waits up to ten seconds until at least one photo node exists, since foto() fails on an
        // empty match.
        compose.waitUntil(10_000) { compose.onAllNodes(enFoto).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun corrigeGuardaCargaLaNotaYElAlumnoEscuchaElAudio() {
        val ana = xq.docente("ana@escuela.edu.ar", "Ana Pérez", materia = "Historia")
        val bruno = xq.alumno("bruno@escuela.edu.ar", "Bruno Díaz")
        xq.unirAlumno("ana@escuela.edu.ar", "bruno@escuela.edu.ar")
        val curso = mapOf("institucion" to "Secundario - Normal 1", "turno" to "Mañana", "division" to "3A", "materia" to "Historia")
        // Bruno's row of the grade table, linked to his account.
        db.collection("usuarios").document(ana).collection("alumnos").document("al-1")
            .set(curso + mapOf("dni" to "40111222", "nombre" to "DÍAZ, BRUNO", "curso" to "3A - Turno Mañana", "alumnoUid" to bruno))
        xq.abrir()
        xq.ingresar("ana@escuela.edu.ar")
        listOf("Normal 1", "HISTORIA", "Turno Mañana", "Entrar al curso", "Documentos", "Trabajos prácticos").forEach(xq::tocar)
        // The deadline is one day (86 400 000 ms) after now; the trailing lambda is an empty
        // completion callback.
        xq.enVm { it.createTrabajoPractico(app, "TP 3", "Fotografiá el mapa", System.currentTimeMillis() + 86_400_000, null, null, true) {} }
        xq.espera("TP 3")
        // single() also asserts that exactly one assignment exists after the creation.
        val tpId = db.collection("trabajosPracticos").get().result.documents.single().id
        // Each page's bytes go base64-encoded into archivoBase64, with its file name and content
        // type.
        val fotos = listOf(1, 2).map { mapOf("fileName" to "hoja$it.png", "contentType" to "image/png", "archivoBase64" to Base64.getEncoder().encodeToString(png(200 * it))) }
        xq.llamar("bruno@escuela.edu.ar", "gestionarEntregaTp", mapOf("tpId" to tpId, "archivos" to fotos))
        // Signs in as the teacher again before continuing in the UI, since the previous call was
        // made with the student's email.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@escuela.edu.ar", "clave-segura")
        xq.tocar("Ver entregas")
        abrirCorreccion()
        xq.espera("Página 1 de 2")
        // A green stroke, then an audio pin: the test speaks into the recorder's file.
        foto().performTouchInput { swipe(Offset(10f, 10f), Offset(120f, 90f)) }
        xq.tocar("Pin de audio")
        foto().performTouchInput { click(center) }
        // Record permission is granted before Grabar, so recording can start without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        xq.tocar("Grabar")
        val voz = ByteArray(2_000) { it.toByte() }
        // Overwrites the recorder's cache file with known bytes so the later playback can be
        // compared byte for byte; single() requires exactly one such file.
        app.cacheDir.listFiles()!!.single { it.name.startsWith("nota-tp-") }.writeBytes(voz)
        xq.tocar("Detener y agregar")
        xq.escribir("Nota final (0 a 10)", "8")
        xq.tocar("Agregar punto")
        xq.escribir("Punto 1", "Ubicación")
        xq.escribir("Nota", "9")
        xq.tocar("Guardar y compartir")
        // The grade is stored under the key tp-<id> in the student's evaluaciones, and the delta
        // 0.0 demands exactly 8.
        xq.espera("Nota 8 cargada en la planilla")
        // The grade reached the grade table's rows (onNotaCargada → aplicarNotaCorreccionTp).
        assertEquals(8.0, xq.vm().dashboardState.value.alumnos.single().evaluaciones["tp-$tpId"]!!.nota, 0.0)
        // Closed and opened again, the correction comes back from the server.
        xq.tocar("Cerrar")
        abrirCorreccion()
        xq.espera("Ubicación")
        // An enabled undo button shows the stroke drawn before saving came back with the
        // correction.
        compose.onNodeWithText("Deshacer último trazo").assertIsEnabled()
        compose.onNodeWithContentDescription("Audio 1").assertExists()
        // Bruno sees it and hears the pin's audio, fetched from the server.
        var oido: ByteArray? = null
        // The provider runs when the player loads its source: it captures the downloaded file's
        // bytes at that moment and reports a 1 000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider {
            oido = app.cacheDir.listFiles()!!.single { it.name.startsWith("correccion-tp-") }.readBytes()
            ShadowMediaPlayer.MediaInfo(1_000, 0)
        }
        xq.cambiarA("bruno@escuela.edu.ar")
        listOf("Ahora no", "Calendario: fechas y entregas", "TP 3", "Ver trabajo práctico").forEach(xq::tocar)
        abrirCorreccion()
        xq.espera("Nota final: 8")
        xq.espera("Ubicación · 9")
        compose.onNodeWithContentDescription("Audio 1").performSemanticsAction(SemanticsActions.OnClick)
        // Waits until playback has read the downloaded file.
        compose.waitUntil(5_000) { oido != null }
        // Equal arrays show the audio went up and came back unchanged.
        assertArrayEquals(voz, oido)
    }
}
