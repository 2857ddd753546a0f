package es.selvolin.dron

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPeerHandle

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAwareManager::class])
class ListenTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private fun scanner() = shadowOf(bluetooth(app).bluetoothLeScanner)
    private fun stopped() = app.shows("Bluetooth LE · Detenido", "Wi-Fi Beacon · Detenido", "Wi-Fi NAN · Detenido")

    @Test fun startsAndStopsEveryRadio() {
        radiosOn(app)
        app.click("Iniciar escáner")
        app.shows("Detener escáner", "Wi-Fi Beacon · escaneo solicitado", "Wi-Fi NAN · Escuchando")
        app.onNodeWithText("Bluetooth LE · escuchando", substring = true).assertExists()
        val filter = scanner().activeScans.single().scanFilters().single()
        assertEquals("0000fffa-0000-1000-8000-00805f9b34fb", filter.serviceDataUuid.toString())
        assertEquals(0x0D.toByte(), filter.serviceData!![0])
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        stopped()
        assertTrue(scanner().activeScans.isEmpty())
        app.click("Iniciar escáner")
        app.click("Detener escáner")
        stopped()
        app.shows("Iniciar escáner")
        assertTrue(scanner().activeScans.isEmpty())
    }

    @Test fun missingPermissionShowsInItsRadioLine() {
        radiosOn(app, Manifest.permission.BLUETOOTH_SCAN)
        app.click("Iniciar escáner")
        val request = shadowOf(app.activity).lastRequestedPermission
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in request.requestedPermissions)
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            request.requestedPermissions.map { app.activity.checkSelfPermission(it) }.toIntArray())
        app.waitForIdle()
        app.shows("Bluetooth LE · permisos pendientes", "Wi-Fi Beacon · escaneo solicitado", "Wi-Fi NAN · Escuchando", "Detener escáner")
    }

    @Test fun bluetoothRowGoesActiveExpiredThenAway() {
        radiosOn(app)
        app.click("Iniciar escáner")
        hearBle(app, "00:11:22:33:44:55", pack(basicId("DRONE-1"), location(40.4, -3.7)))
        app.shows("DRONE-1", "Posición: 40,4000000, -3,7000000", "Receptora: BLE", "Activo")
        advance(app, 26)
        app.shows("DRONE-1", "Caducado")
        advance(app, 600)
        app.onNodeWithText("DRONE-1").assertDoesNotExist()
    }

    @Test fun beaconRowIsRecordedOncePerFrame() {
        radiosOn(app)
        app.click("Iniciar escáner")
        val micros = android.os.SystemClock.elapsedRealtime() * 1_000 + 5
        hearBeacon(app, "02:00:00:00:00:01", pack(basicId("BEACON-1"), location(41.0, 2.0)), micros)
        app.shows("BEACON-1", "Receptora: Wi-Fi Beacon", "Posición: 41,0000000, 2,0000000")
        hearBeacon(app, "02:00:00:00:00:01", pack(basicId("BEACON-1"), location(42.0, 3.0)), micros)
        app.shows("Posición: 41,0000000, 2,0000000")
        assertWifiScansEvery(app, 32_000L)
    }

    @Test fun nanDiscoveryAndMessagesShowRows() {
        radiosOn(app)
        app.click("Iniciar escáner")
        val callback = RecordingAwareManager.subscribed!!
        val peer = ShadowPeerHandle.newInstance()
        callback.onServiceDiscovered(peer, byteArrayOf(1) + pack(basicId("NAN-1"), location(43.0, 1.0)), null)
        app.waitForIdle()
        app.shows("NAN-1", "Receptora: Wi-Fi NAN")
        callback.onMessageReceived(peer, byteArrayOf(2) + pack(basicId("NAN-2"), location(43.1, 1.1)))
        app.waitForIdle()
        app.shows("NAN-2", "Receptora: Wi-Fi NAN")
    }

    @Test fun recordMergesGrowsTheTrailAndDropsOlderMessages() {
        radiosOn(app)
        app.click("Iniciar escáner")
        val t = android.os.SystemClock.elapsedRealtimeNanos()
        val address = "00:11:22:33:44:77"
        fun seen() = app.activity.seen["BLE/$address"]!!
        hearBle(app, address, pack(basicId("REC-1"), location(40.0, -3.0)), t)
        hearBle(app, address, pack(location(40.0, -3.0)), t + 1_000_000_000)
        assertEquals(1, seen().trail.size)
        hearBle(app, address, pack(location(40.1, -3.0)), t + 2_000_000_000)
        assertEquals("REC-1", seen().id)
        assertEquals(2, seen().trail.size)
        hearBle(app, address, pack(basicId("REC-1")), t + 3_000_000_000)
        assertEquals(40.1, seen().position!!.latitude, 0.0)
        assertEquals(seen().timestamp - 1_000, seen().positionTimestamp)
        hearBle(app, address, pack(location(41.0, -3.0)), t + 2_500_000_000)
        assertEquals(40.1, seen().position!!.latitude, 0.0)
        hearBle(app, address, pack(basicId("REC-2")), t + 4_000_000_000)
        assertEquals("REC-2", seen().id)
        assertEquals(null, seen().position)
        assertEquals(0, seen().trail.size)
        assertEquals(seen().timestamp, seen().firstSeen)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun mapDrawsTrackActiveThenExpired() {
        radiosOn(app)
        app.click("Iniciar escáner")
        hearBle(app, "00:11:22:33:44:66", pack(basicId("MAP-1"), location(40.4, -3.7)))
        hearBle(app, "00:11:22:33:44:66", pack(location(40.401, -3.699)))
        app.click("Mapa")
        assertTrue(mapPixels(0xFF8AEAD0) > 20 && mapPixels(0xFFB4BBC3) == 0)
        advance(app, 26)
        assertTrue(mapPixels(0xFF8AEAD0) == 0 && mapPixels(0xFFB4BBC3) > 20)
    }

    private fun mapPixels(colour: Long): Int {
        val bounds = app.onNodeWithTag("DronMap").fetchSemanticsNode().boundsInWindow
        val shot = screenshot(app.activity)
        val map = Bitmap.createBitmap(shot, bounds.left.toInt(), bounds.top.toInt(), bounds.width.toInt(), bounds.height.toInt())
        val pixels = IntArray(map.width * map.height).also { map.getPixels(it, 0, map.width, 0, 0, map.width, map.height) }
        return pixels.count { it == colour.toInt() }
    }
}
