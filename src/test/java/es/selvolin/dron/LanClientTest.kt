package es.selvolin.dron

import java.util.Base64
import javax.crypto.AEADBadTagException
import kotlin.experimental.xor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanClientTest {
    private val code = Base64.getEncoder().encodeToString(ByteArray(32) { (it * 7).toByte() })

    @Test fun openTakesOnlyPrivateIpv4HostsAndWholeCodes() {
        for (host in listOf("10.0.0.1", " 172.16.0.1 ", "172.31.255.255", "192.168.1.20", "169.254.3.4")) assertNotNull(host, LanClient.open(host, code))
        for (host in listOf("8.8.8.8", "172.32.0.1", "192.169.0.1", "10.0.0", "10.0.0.256", "10.0.0.-1", "10.0.0.1.2", "10.00001.0.1", "receptor.local"))
            assertNull(host, LanClient.open(host, code))
        val short = Base64.getEncoder().encodeToString(ByteArray(31))
        val long = Base64.getEncoder().encodeToString(ByteArray(33))
        for (bad in listOf(short, long, "no es base64!", "")) assertNull(LanClient.open("10.0.0.1", bad))
    }

    @Test fun replyRowsThatFailTheChecksAreDropped() {
        val receiver = WindowsReceiver(code)
        try {
            val now = System.currentTimeMillis()
            fun row(id: String = "OK", radio: String = "Wi-Fi NAN", time: Long = now, lat: Double = 40.0, lon: Double = -3.0,
                    alt: Double? = 100.0, speed: Double? = 5.0, direction: Int? = 360) = HistorySample(id, radio, time, Position(lat, lon, alt, speed, direction))
            val client = LanClient.open("10.47.127.1", code)!!
            val back = client.exchange(listOf(
                row(), row(id = ""), row(id = "Ñ"), row(id = "X".repeat(41)), row(radio = "Windows (LAN) · BLE"),
                row(time = 1_700_000_000_000), row(time = now + 600_000), row(lat = 0.0, lon = 0.0), row(lat = 90.5),
                row(alt = 40_000.0), row(speed = 300.0), row(direction = 361),
            ), false)
            assertEquals(listOf(row(radio = "Windows (LAN) · Wi-Fi NAN")), back)
        } finally {
            receiver.stop()
        }
    }

    @Test fun tamperedOrMisdirectedRepliesFailTheExchange() {
        for (misdirect in listOf(true, false)) {
            val receiver = object : WindowsReceiver(code) {
                override fun seal(challenge: ByteArray, direction: Byte, plain: ByteArray) =
                    if (misdirect) super.seal(challenge, 1, plain)
                    else super.seal(challenge, direction, plain).also { it[20] = it[20] xor 1 }
            }
            try {
                assertThrows(AEADBadTagException::class.java) { LanClient.open("10.47.127.1", code)!!.exchange(emptyList(), true) }
            } finally {
                receiver.stop()
            }
        }
    }
}
