package es.selvolin.dron

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
        app.onNodeWithText("SELVOLIN DRON").assertExists()
        app.onNodeWithText("Iniciar escáner").assertExists()
        File("target/screenshots").mkdirs()
        File("target/screenshots/start.png").outputStream().use {
            screenshot(app.activity).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        app.onNodeWithText("Bluetooth LE · Detenido").assertExists()
        app.onNodeWithText("Wi-Fi Beacon · Detenido").assertExists()
        app.onNodeWithText("Wi-Fi NAN · Detenido").assertExists()
        app.onNodeWithText("Mapa").performClick()
        app.onNodeWithTag("DronMap").assertExists()
        app.onNodeWithText("Historial").performClick()
        app.waitForIdle()
        app.onNodeWithText("Sin posiciones guardadas.").assertExists()
        app.onNodeWithText("Ajustes").performClick()
        app.onNodeWithText("Zona de alerta").assertExists()
        app.onNodeWithText("Escáner").performClick()
        app.onNodeWithText("Wi-Fi NAN · Detenido").assertExists()
    }
}
