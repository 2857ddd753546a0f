package es.selvolin.dron

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The LAN jobs from the Ajustes panel, against the Windows receiver stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAwareManager::class], qualifiers = "w360dp-h1600dp")
class LanTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val code = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })
    private var receiver: WindowsReceiver? = null

    @After fun stop() { receiver?.stop() }

    private fun pair(host: String, code: String) {
        app.onNodeWithText("IPv4 Windows local").performTextReplacement(host)
        app.onNodeWithText("Código de emparejamiento").performTextReplacement(code)
        app.click("Emparejar")
    }

    @Test fun searchFindsTheReceiverOrSaysNone() {
        app.click("Ajustes")
        app.click("Buscar")
        app.eventually("No se encontró el receptor Windows en la red local.")
        receiver = WindowsReceiver(code)
        app.click("Buscar")
        app.eventually("Receptor Windows encontrado en 10.47.127.1.")
        app.onNodeWithText("IPv4 Windows local").assert(hasText("10.47.127.1"))
    }

    @Test fun pairingChecksTheCodeAndUnpairs() {
        receiver = WindowsReceiver(code)
        app.click("Ajustes")
        pair("8.8.8.8", code)
        app.eventually("Revisa la dirección IPv4 local y el código completo.")
        pair("10.47.127.1", code.dropLast(4))
        app.eventually("Revisa la dirección IPv4 local y el código completo.")
        pair("10.47.127.1", Base64.getEncoder().encodeToString(ByteArray(32)))
        app.eventually("No se pudo establecer el cifrado con Windows.")
        pair("10.47.127.1", code)
        app.eventually("Emparejado con Windows. Enviando Bluetooth y ubicaciones Wi-Fi válidas.")
        app.click("Desconectar")
        app.eventually("Envío LAN desactivado.")
        app.onNodeWithText("Emparejar").assertExists()
    }

    @Test fun pairedListeningRelaysNewSamples() {
        receiver = WindowsReceiver(code)
        radiosOn(app)
        app.click("Ajustes")
        pair("10.47.127.1", code)
        app.eventually("Emparejado con Windows. Enviando Bluetooth y ubicaciones Wi-Fi válidas.")
        app.click("Iniciar escáner")
        hearBle(app, "00:11:22:33:44:08", pack(basicId("RELAY-1"), location(40.4, -3.7)))
        app.waitUntil(10_000) {
            advance(app, 1)
            app.onAllNodesWithText("Enviando posiciones a Windows.").fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals("RELAY-1", receiver!!.samples.single().getString("id"))
    }

    @Test fun historyExchangeStoresTheReceiversRows() {
        receiver = WindowsReceiver(code)
        val now = System.currentTimeMillis()
        LanClient.open("10.47.127.1", code)!!.exchange(listOf(
            HistorySample("PHONE-2", "BLE", now - 60_000, Position(41.5, 2.25, null, null, null)),
            HistorySample("PHONE-2", "BLE", now - 50_000, Position(41.75, 2.25, null, null, null)),
        ), false)
        app.click("Ajustes")
        pair("10.47.127.1", code)
        app.eventually("Emparejado con Windows. Enviando Bluetooth y ubicaciones Wi-Fi válidas.")
        app.click("Intercambiar historial")
        app.eventually("Historial intercambiado · 2 posiciones recibidas.")
        app.click("Historial")
        app.eventually("Windows (LAN) · BLE\n41,7500000, 2,2500000")
        app.onNodeWithText("Windows (LAN) · BLE\n41,5000000, 2,2500000").assertExists()
    }
}
