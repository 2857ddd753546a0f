package es.selvolin.dron

import android.app.NotificationManager
import android.content.DialogInterface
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

    private fun top(text: String) = app.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private fun north(metres: Double) = pack(basicId("ZONE-1"), location(40.4 + (metres + 0.5) / 111_195.08, -3.7))
    private fun notifications() = shadowOf(app.activity.getSystemService(NotificationManager::class.java)!!).allNotifications
    private fun zone(lat: String, lon: String, radius: String) {
        app.onNodeWithText("Latitud").performTextReplacement(lat)
        app.onNodeWithText("Longitud").performTextReplacement(lon)
        app.onNodeWithText("Radio en metros").performTextReplacement(radius)
        app.click("Guardar")
    }

    @Test fun historyKeepsThrottledSamplesNewestFirstAcrossRestarts() {
        radiosOn(app)
        app.click("Iniciar escáner")
        hearBle(app, "00:11:22:33:44:01", pack(basicId("OLD-1"), location(40.0, -3.0)))
        advance(app, 3)
        hearBle(app, "00:11:22:33:44:01", pack(location(40.5, -3.0)))
        advance(app, 3)
        hearBle(app, "00:11:22:33:44:01", pack(location(41.0, -3.0)))
        advance(app, 1)
        hearBle(app, "00:11:22:33:44:02", pack(basicId("NEW-1"), location(42.0, -3.0)))
        app.click("Historial")
        app.eventually("NEW-1")
        app.shows("BLE\n40,0000000, -3,0000000", "BLE\n41,0000000, -3,0000000")
        app.onNodeWithText("BLE\n40,5000000, -3,0000000").assertDoesNotExist()
        assertTrue(top("NEW-1") < top("BLE\n41,0000000, -3,0000000") && top("BLE\n41,0000000, -3,0000000") < top("BLE\n40,0000000, -3,0000000"))
        advance(app, 1)
        hearBle(app, "00:11:22:33:44:03", pack(basicId("LATE-1"), location(43.0, -3.0)))
        app.onNodeWithText("LATE-1").assertDoesNotExist()
        app.click("Actualizar")
        app.eventually("LATE-1")
        app.activityRule.scenario.recreate()
        app.click("Historial")
        app.eventually("LATE-1")
        assertEquals(2, app.onAllNodesWithText("OLD-1").fetchSemanticsNodes().size)
        app.click("Borrar")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.eventually("Historial eliminado.")
        app.shows("Sin posiciones guardadas.")
        app.onNodeWithText("OLD-1").assertDoesNotExist()
    }

    @Test fun zoneAlertsOncePerEntryAndIsKeptRestoredAndRemoved() {
        radiosOn(app)
        app.click("Ajustes")
        zone("40.4", "-3,7", "500")
        app.shows("Zona guardada.")
        zone("40.4", "-3.7", "5")
        app.shows("Revisa las coordenadas y el radio.")
        zone("", "-3.7", "500")
        app.shows("Revisa las coordenadas y el radio.")
        app.activityRule.scenario.recreate()
        app.click("Ajustes")
        app.shows("40.4", "-3.7", "500")
        app.click("Iniciar escáner")
        hearBle(app, "00:11:22:33:44:04", north(480.0))
        app.shows("Dron en la zona · ZONE-1 · 480 m")
        assertEquals("Dron en la zona · ZONE-1 · 480 m", notifications().single().extras.getString("android.text"))
        app.activity.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // Entry is at the radius and exit past 1.1 times it: 530 m stays inside, 560 m leaves.
        for ((metres, alerts) in listOf(530.0 to 0, 470.0 to 0, 560.0 to 0, 490.0 to 1)) {
            advance(app, 1)
            hearBle(app, "00:11:22:33:44:04", north(metres))
            assertEquals(alerts, notifications().size)
        }
        app.shows("Dron en la zona · ZONE-1 · 490 m")
        app.click("Quitar")
        app.shows("Zona desactivada.")
        app.onNodeWithText("Dron en la zona", substring = true).assertDoesNotExist()
    }

    @Test fun powerSavingIsSavedAndSlowsTheScans() {
        radiosOn(app)
        app.click("Ajustes")
        app.onNode(isToggleable()).performClick()
        app.shows("Ajuste guardado.")
        app.activityRule.scenario.recreate()
        app.click("Ajustes")
        app.onNode(isToggleable()).assertIsOn()
        app.click("Iniciar escáner")
        app.onNode(isToggleable()).performClick()
        app.shows("Reinicia el escáner para aplicar el cambio.")
        app.onNode(isToggleable()).performClick()
        val scans = shadowOf(bluetooth(app).bluetoothLeScanner).activeScans
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scans.single().scanSettings()!!.scanMode)
        assertWifiScansEvery(app, 60_000L)
    }
}
