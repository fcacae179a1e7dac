package com.valdaro.xq

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valdaro.xq.ui.main.Tablero
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start of the app here: Android's launcher Intent starts MainActivity under Robolectric, the
 * app settles, and the texts on the screen are printed and the window saved as
 * target/screenshots/start.png. Run with `mvn -B test -Dtest=XqStart`; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class XqStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The phone's keystore device, which Robolectric lacks (stubs/keystore).
        java.security.Security.addProvider(keystore.AndroidKeyStoreStandIn)
        val contexto = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(contexto, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { escenario ->
            compose.waitForIdle()
            Tablero(compose).textos().forEach { println("| $it") }
            escenario.onActivity { actividad ->
                val vista = actividad.window.decorView
                val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
                vista.draw(Canvas(imagen))
                val archivo = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
                archivo.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${archivo.absolutePath}")
            }
        }
    }
}
