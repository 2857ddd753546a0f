/*
 * Decodes Remote ID payloads from Bluetooth service data, beacon vendor elements and Wi-Fi Aware
 * into one RemoteId holding an ID and a position. Each entry point checks its own header and
 * offset. decodePack then validates a count-prefixed run of fixed 25-byte messages, and
 * decodeMessages walks them. Any failed check yields null.
 */
package es.selvolin.dron

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

data class RemoteId(
    val id: String? = null,
    val idType: Int = 0,
    val position: Position? = null,
) {
    companion object {
        private const val MESSAGE_SIZE = 25

        fun decodeBluetooth(serviceData: ByteArray): RemoteId? {
            if (serviceData.size < 3 || serviceData[0] != 0x0D.toByte()) return null
            // A 27-byte payload is one bare message after a two-byte header; any other size is
            // parsed as a pack from offset 2.
            return if (serviceData.size == 27) decodeMessages(serviceData, 2, 1)
            else decodePack(serviceData, 2)
        }

        fun decodeBeaconVendor(data: ByteArray): RemoteId? {
            if (data.size < 8 || data[3] != 0x0D.toByte()) return null
            val oui = (u8(data[0]) shl 16) or (u8(data[1]) shl 8) or u8(data[2])
            return when (oui) {
                0x903AE6, 0xFA0BBC -> decodePack(data, 5)
                else -> null
            }
        }

        fun decodeNan(info: ByteArray): RemoteId? = decodePack(info, 1)

        private fun decodePack(data: ByteArray, offset: Int): RemoteId? {
            if (data.size < offset + 3 || u8(data[offset]) != 0xF2 || u8(data[offset + 1]) != 0x19) return null
            val count = u8(data[offset + 2])
            // The length must match the count exactly: with offset 1 and count 2, data must be 1 +
            // 3 + 50 = 54 bytes.
            if (count !in 1..9) return null
            if (data.size != offset + 3 + count * MESSAGE_SIZE) return null
            return decodeMessages(data, offset + 3, count)
        }

        private fun decodeMessages(data: ByteArray, start: Int, count: Int): RemoteId? {
            val bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            var result = RemoteId()
            for (i in 0 until count) {
                val offset = start + i * MESSAGE_SIZE
                when (u8(data[offset])) {
                    0x02 -> {
                        val type = u8(data[offset + 1]) shr 4
                        // Keeps the lowest ID type seen in 1..4; a later message replaces an
                        // earlier ID only if its type is smaller.
                        if (type in 1..4 && (result.id == null || type < result.idType)) {
                            decodeId(data, offset + 2, type)?.let { result = result.copy(id = it, idType = type) }
                        }
                    }
                    0x12 -> decodePosition(bytes, offset)?.let { result = result.copy(position = it) }
                }
            }
            return result.takeIf { it.id != null || it.position != null }
        }

        private fun decodeId(data: ByteArray, start: Int, type: Int): String? {
            val id = data.copyOfRange(start, start + 20)
            // Types 1 and 2 are read as printable ASCII up to the first zero byte; types 3 and 4
            // become 40 hex digits. Empty or all-zero IDs give null.
            if (type <= 2) {
                val characters = id.takeWhile { it != 0.toByte() }
                if (characters.any { u8(it) !in 32..126 }) return null
                return String(characters.toByteArray(), Charsets.US_ASCII).trim().ifEmpty { null }
            }
            if (id.all { it == 0.toByte() }) return null
            return buildString {
                for (value in id) {
                    val byte = u8(value)
                    append("0123456789ABCDEF"[byte shr 4])
                    append("0123456789ABCDEF"[byte and 0x0F])
                }
            }
        }

        private fun decodePosition(bytes: ByteBuffer, offset: Int): Position? {
            // Little-endian ints in units of 1e-7 degrees, so 404000000 becomes 40.4; exactly 0,0
            // counts as no position.
            val latitude = bytes.getInt(offset + 5) / 10_000_000.0
            val longitude = bytes.getInt(offset + 9) / 10_000_000.0
            if (abs(latitude) > 90 || abs(longitude) > 180 || (latitude == 0.0 && longitude == 0.0)) return null
            val flags = u8(bytes.get(offset + 1))
            val directionRaw = u8(bytes.get(offset + 2))
            // Flag bit 0x02 adds 180, so raw 90 becomes 270; raw values over 180 are dropped
            // below.
            val direction = directionRaw + if (flags and 0x02 != 0) 180 else 0
            val speedRaw = u8(bytes.get(offset + 3))
            // Flag bit 0x01 switches scales: raw 100 gives 25.0 without it and 138.75 with it. Raw
            // 255 with it gives 255.0, which the 254.25 limit turns into null.
            val speed = if (flags and 0x01 != 0) speedRaw * 0.75 + 63.75 else speedRaw * 0.25
            // Read as unsigned 16 bits; 0 means unknown, otherwise raw 2400 gives 2400 * 0.5 -
            // 1000 = 200.
            val altitude = bytes.getShort(offset + 15).toInt() and 0xFFFF
            return Position(
                latitude,
                longitude,
                altitude.takeIf { it != 0 }?.let { it * 0.5 - 1000 },
                speed.takeIf { it <= 254.25 },
                direction.takeIf { directionRaw <= 180 && direction <= 360 },
            )
        }

        private fun u8(byte: Byte): Int = byte.toInt() and 0xFF
    }
}
