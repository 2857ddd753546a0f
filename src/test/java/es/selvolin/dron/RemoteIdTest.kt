package es.selvolin.dron

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RemoteIdTest {
    private val drone = pack(basicId("ID-1"), location(40.4, -3.7))

    @Test fun eachEntryPointChecksItsOwnHeader() {
        assertEquals("ID-1", RemoteId.decodeBluetooth(byteArrayOf(0x0D, 7) + drone)?.id)
        assertNull(RemoteId.decodeBluetooth(byteArrayOf(0x0C, 7) + drone))
        assertNull(RemoteId.decodeBluetooth(byteArrayOf(0x0D, 7)))
        // 27 bytes are one bare message after the two-byte header.
        assertEquals(40.4, RemoteId.decodeBluetooth(byteArrayOf(0x0D, 7) + location(40.4, -3.7))!!.position!!.latitude, 0.0)
        val vendor = byteArrayOf(0, 0, 0, 0x0D, 7) + drone
        for ((oui, ok) in listOf(0xFA0BBC to true, 0x903AE6 to true, 0x903AE7 to false)) {
            vendor[0] = (oui shr 16).toByte(); vendor[1] = (oui shr 8).toByte(); vendor[2] = oui.toByte()
            assertEquals(if (ok) "ID-1" else null, RemoteId.decodeBeaconVendor(vendor)?.id)
        }
        vendor[3] = 0x0C
        assertNull(RemoteId.decodeBeaconVendor(vendor))
        assertEquals("ID-1", RemoteId.decodeNan(byteArrayOf(3) + drone)?.id)
        assertNull(RemoteId.decodeNan(drone))
    }

    @Test fun packNeedsItsHeaderAndAnExactCountAndLength() {
        assertNull(RemoteId.decodeNan(byteArrayOf(3) + drone.copyOf().also { it[1] = 0x18 }))
        assertNull(RemoteId.decodeNan(byteArrayOf(3) + drone.copyOf().also { it[2] = 3 }))
        assertNull(RemoteId.decodeNan(byteArrayOf(3) + drone + ByteArray(1)))
        assertNull(RemoteId.decodeNan(byteArrayOf(3, 0xF2.toByte(), 0x19, 0)))
        val ten = pack(*Array(10) { basicId("ID-$it") })
        assertNull(RemoteId.decodeNan(byteArrayOf(3) + ten))
        assertEquals("ID-0", RemoteId.decodeNan(byteArrayOf(3) + ten.copyOf(3 + 9 * 25).also { it[2] = 9 })?.id)
    }

    @Test fun lowestIdTypeWinsInAnyOrder() {
        fun id(vararg messages: ByteArray) = RemoteId.decodeNan(byteArrayOf(3) + pack(*messages))
        val serial = ByteArray(25).also { it[0] = 0x02; it[1] = 0x30; it[2] = 0x0A; it[21] = 0xFF.toByte() }
        assertEquals("0A" + "00".repeat(18) + "FF", id(serial)?.id)
        assertEquals(3, id(serial)?.idType)
        assertEquals("LOW", id(serial, basicId("LOW", 2))?.id)
        assertEquals("LOW", id(basicId("LOW", 2), serial)?.id)
        assertEquals("ONE", id(basicId("TWO", 2), basicId("ONE", 1))?.id)
        assertNull(id(basicId("ZERO", 0)))
        assertNull(id(basicId("FIVE", 5)))
        assertNull(id(basicId("BAD\u0007", 1)))
        assertNull(id(basicId("", 4)))
        assertEquals("PADDED", id(basicId(" PADDED ", 1))?.id)
    }

    @Test fun directionSpeedAltitudeAndPositionRules() {
        fun at(message: ByteArray) = RemoteId.decodeNan(byteArrayOf(3) + pack(message))?.position
        val plain = at(location(40.4, -3.7, direction = 90, speed = 100, altitude = 2400))!!
        assertEquals(Position(40.4, -3.7, 200.0, 25.0, 90), plain)
        val flagged = at(location(40.4, -3.7, flags = 0x03, direction = 90, speed = 100))!!
        assertEquals(270, flagged.direction)
        assertEquals(138.75, flagged.speed!!, 0.0)
        assertNull(flagged.altitude)
        assertNull(at(location(40.4, -3.7, direction = 181))!!.direction)
        assertNull(at(location(40.4, -3.7, flags = 0x02, direction = 181))!!.direction)
        assertNull(at(location(40.4, -3.7, flags = 0x01, speed = 255))!!.speed)
        assertEquals(63.75, at(location(40.4, -3.7, speed = 255))!!.speed!!, 0.0)
        assertNull(at(location(0.0, 0.0)))
        assertNull(at(location(90.5, 1.0)))
        assertNull(at(location(1.0, -180.5)))
    }
}
