package es.selvolin.dron

import android.app.NotificationManager
import android.content.DialogInterface
import android.os.SystemClock
import android.bluetooth.le.ScanSettings
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** History, zone alert and power saving, each through MainActivity as Robolectric builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAwareManager::class], qualifiers = "w360dp-h1400dp")
class KeepTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) { app.onNodeWithText(text).performClick(); app.waitForIdle() }
    private fun shows(vararg texts: String) = texts.forEach { app.onNodeWithText(it).assertExists() }
    private fun eventually(text: String) = app.waitUntil(5_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun top(text: String) = app.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private fun north(metres: Double) = pack(basicId("ZONE-1"), location(40.4 + (metres + 0.5) / 111_195.08, -3.7))
    private fun notifications() = shadowOf(app.activity.getSystemService(NotificationManager::class.java)!!).allNotifications
    private fun zone(lat: String, lon: String, radius: String) {
        app.onNodeWithText("Latitud").performTextReplacement(lat)
        app.onNodeWithText("Longitud").performTextReplacement(lon)
        app.onNodeWithText("Radio en metros").performTextReplacement(radius)
        click("Guardar")
    }

    @Test fun historyKeepsThrottledSamplesNewestFirstAcrossRestarts() {
        radiosOn(app)
        click("Iniciar escáner")
        hearBle(app, "00:11:22:33:44:01", pack(basicId("OLD-1"), location(40.0, -3.0)))
        advance(app, 3)
        hearBle(app, "00:11:22:33:44:01", pack(location(40.5, -3.0)))
        advance(app, 3)
        hearBle(app, "00:11:22:33:44:01", pack(location(41.0, -3.0)))
        advance(app, 1)
        hearBle(app, "00:11:22:33:44:02", pack(basicId("NEW-1"), location(42.0, -3.0)))
        click("Historial")
        eventually("NEW-1")
        shows("BLE\n40,0000000, -3,0000000", "BLE\n41,0000000, -3,0000000")
        app.onNodeWithText("BLE\n40,5000000, -3,0000000").assertDoesNotExist()
        assertTrue(top("NEW-1") < top("BLE\n41,0000000, -3,0000000") && top("BLE\n41,0000000, -3,0000000") < top("BLE\n40,0000000, -3,0000000"))
        advance(app, 1)
        hearBle(app, "00:11:22:33:44:03", pack(basicId("LATE-1"), location(43.0, -3.0)))
        app.onNodeWithText("LATE-1").assertDoesNotExist()
        click("Actualizar")
        eventually("LATE-1")
        app.activityRule.scenario.recreate()
        click("Historial")
        eventually("LATE-1")
        assertEquals(2, app.onAllNodesWithText("OLD-1").fetchSemanticsNodes().size)
        click("Borrar")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        eventually("Historial eliminado.")
        shows("Sin posiciones guardadas.")
        app.onNodeWithText("OLD-1").assertDoesNotExist()
    }

    @Test fun zoneAlertsOncePerEntryAndIsKeptRestoredAndRemoved() {
        radiosOn(app)
        click("Ajustes")
        zone("40.4", "-3,7", "500")
        shows("Zona guardada.")
        zone("40.4", "-3.7", "5")
        shows("Revisa las coordenadas y el radio.")
        zone("", "-3.7", "500")
        shows("Revisa las coordenadas y el radio.")
        app.activityRule.scenario.recreate()
        click("Ajustes")
        shows("40.4", "-3.7", "500")
        click("Iniciar escáner")
        hearBle(app, "00:11:22:33:44:04", north(480.0))
        shows("Dron en la zona · ZONE-1 · 480 m")
        assertEquals("Dron en la zona · ZONE-1 · 480 m", notifications().single().extras.getString("android.text"))
        app.activity.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // Entry is at the radius and exit past 1.1 times it: 530 m stays inside, 560 m leaves.
        for ((metres, alerts) in listOf(530.0 to 0, 470.0 to 0, 560.0 to 0, 490.0 to 1)) {
            advance(app, 1)
            hearBle(app, "00:11:22:33:44:04", north(metres))
            assertEquals(alerts, notifications().size)
        }
        shows("Dron en la zona · ZONE-1 · 490 m")
        click("Quitar")
        shows("Zona desactivada.")
        app.onNodeWithText("Dron en la zona", substring = true).assertDoesNotExist()
    }

    @Test fun powerSavingIsSavedAndSlowsTheScans() {
        radiosOn(app)
        click("Ajustes")
        app.onNode(isToggleable()).performClick()
        shows("Ajuste guardado.")
        app.activityRule.scenario.recreate()
        click("Ajustes")
        app.onNode(isToggleable()).assertIsOn()
        click("Iniciar escáner")
        app.onNode(isToggleable()).performClick()
        shows("Reinicia el escáner para aplicar el cambio.")
        app.onNode(isToggleable()).performClick()
        val scans = shadowOf(bluetooth(app).bluetoothLeScanner).activeScans
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scans.single().scanSettings()!!.scanMode)
        assertWifiScansEvery(app, 60_000L)
    }
}
