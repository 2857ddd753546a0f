/*
 * Runs MainActivity under Robolectric and walks its Compose UI: it checks the start screen, saves
 * a PNG of the window, checks that all three scanners read stopped, then opens Mapa, Historial and
 * Ajustes in turn, each recognised by one node, and returns to Escáner.
 */
package es.selvolin.dron

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /** The start job: the first screen, saved as target/screenshots/start.png, and each tab. */
    @Test fun startsAndOpensEachTab() {
        app.shows("SELVOLIN DRON", "Iniciar escáner")
        File("target/screenshots").mkdirs()
        File("target/screenshots/start.png").outputStream().use {
            screenshot(app.activity).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        app.shows("Bluetooth LE · Detenido", "Wi-Fi Beacon · Detenido", "Wi-Fi NAN · Detenido")
        app.click("Mapa")
        app.onNodeWithTag("DronMap").assertExists()
        app.click("Historial")
        app.shows("Sin posiciones guardadas.")
        app.click("Ajustes")
        app.shows("Zona de alerta")
        app.click("Escáner")
        app.shows("Wi-Fi NAN · Detenido")
    }
}
