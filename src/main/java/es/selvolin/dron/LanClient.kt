/*
 * Exchanges position history with a paired Windows receiver over TCP and finds receivers by UDP
 * broadcast. open checks for a private IPv4 host and a Base64 code of exactly 32 bytes before
 * building a client. exchange then runs one connection: it verifies the server's HMAC over a fresh
 * challenge, sends samples sealed with AES-GCM, and decodes and filters the reply. Each direction
 * gets its own key from the code, the challenge and a direction byte: 1 for client-to-server, 2
 * for server-to-client.
 */
package es.selvolin.dron

import android.os.SystemClock
import android.util.Base64

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente del servicio Windows. TCP sobre Wi-Fi local con AES-256-GCM, autenticado
 * por el código emparejado, y UDP broadcast acotado sólo para descubrir hosts privados.
 */
class LanClient(private val host: String, private val key: ByteArray, private val port: Int = PORT) {
    /**
     * Sends at most 125 samples and returns at most 250. Reply rows that fail parse are dropped
     * without failing the call. Timeouts, I/O errors, a failed server check or a bad GCM tag all
     * throw, and use closes the socket.
     */
    fun exchange(samples: List<HistorySample>, live: Boolean): List<HistorySample> {
        val array = JSONArray()
        samples.take(125).forEach { array.put(json(it)) }
        val request = JSONObject().put("live", live).put("samples", array).toString().toByteArray(Charsets.UTF_8)
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 2500)
            socket.soTimeout = 5000
            val input = DataInputStream(socket.getInputStream())
            val output = DataOutputStream(socket.getOutputStream())
            // The server speaks first with a 32-byte challenge, then its HMAC under the pairing
            // key. This proves the receiver holds the same code before anything is sent, and
            // isEqual compares without early exit.
            val challenge = ByteArray(32); input.readFully(challenge)
            val macServer = ByteArray(32); input.readFully(macServer)
            if (!MessageDigest.isEqual(macServer, mac(key, "selvolin-dron/server/v1", challenge))) throw IOException("El código no coincide con este receptor.")
            val clientNonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val encrypted = transform(Cipher.ENCRYPT_MODE, key, challenge, 1, clientNonce, request)
            // The frame is a big-endian 4-byte length, the 12-byte nonce, then the ciphertext with
            // its 16-byte tag.
            output.writeInt(clientNonce.size + encrypted.size); output.write(clientNonce); output.write(encrypted); output.flush()
            val size = input.readInt()
            // The lower bound 29 is 12 nonce bytes plus a 16-byte tag plus at least one byte of
            // JSON. The upper bound keeps a bad length from sizing a huge buffer.
            if (size !in 29..131100) throw IOException("Respuesta LAN de tamaño inválido.")
            val nonce = ByteArray(12).also { input.readFully(it) }
            val body = ByteArray(size - 12).also { input.readFully(it) }
            val plain = transform(Cipher.DECRYPT_MODE, key, challenge, 2, nonce, body)
            val incoming = JSONArray(String(plain, Charsets.UTF_8))
            if (incoming.length() > 250) throw IOException("Demasiados registros en la respuesta.")
            val result = mutableListOf<HistorySample>()
            for (index in 0 until incoming.length()) parse(incoming.getJSONObject(index))?.let(result::add)
            return result
        }
    }

    companion object {
        private const val PORT = 47127
        private val radios = setOf("BLE", "Wi-Fi Beacon", "Wi-Fi NAN")
        fun open(host: String, code: String): LanClient? {
            val cleanHost = host.trim(); if (!isPrivate(cleanHost)) return null
            // Decoding errors and codes that are not exactly 32 bytes give null, so no client is
            // ever built with a key of the wrong size.
            val decoded = try { Base64.decode(code.trim(), Base64.DEFAULT) } catch (e: IllegalArgumentException) { return null }
            if (decoded.size != 32) return null
            return LanClient(cleanHost, decoded)
        }

        /**
         * Sends one probe and collects replies for at most 1.5 s, stopping early at 8 hosts. The
         * read timeout is reset to the time left on each pass, so the deadline bounds the whole
         * loop.
         */
        fun discover(): List<String> = DatagramSocket().use { socket ->
            socket.broadcast = true
            val request = "SELVOLIN-DRON/1?".toByteArray(Charsets.US_ASCII)
            socket.send(DatagramPacket(request, request.size, InetAddress.getByName("255.255.255.255"), PORT))
            val found = linkedSetOf<String>()
            val deadline = SystemClock.elapsedRealtime() + 1_500L
            while (found.size < 8) {
                val remaining = deadline - SystemClock.elapsedRealtime(); if (remaining <= 0) break
                socket.soTimeout = remaining.toInt(); val packet = DatagramPacket(ByteArray(64), 64)
                try { socket.receive(packet) } catch (e: SocketTimeoutException) { break }
                val value = packet.address.hostAddress.orEmpty()
                // A reply counts only if it comes from the service port and a private address and
                // carries the exact answer text. The set drops repeats but keeps arrival order,
                // and a reply longer than 64 bytes is cut and never matches.
                if (packet.port == PORT && isPrivate(value) && String(packet.data, 0, packet.length, Charsets.US_ASCII) == "SELVOLIN-DRON/1!") found.add(value)
            }
            found.toList()
        }

        private fun isPrivate(host: String): Boolean {
            val parts = host.split('.'); if (parts.size != 4 || parts.any { it.isEmpty() || it.length > 3 || !it.all { c -> c in '0'..'9' } }) return false
            val n = parts.map(String::toInt); if (n.any { it !in 0..255 }) return false
            return n[0] == 10 || (n[0] == 172 && n[1] in 16..31) || (n[0] == 192 && n[1] == 168) || (n[0] == 169 && n[1] == 254)
        }
        private fun mac(key: ByteArray, label: String, data: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); update(label.toByteArray(Charsets.US_ASCII)); doFinal(data) }
        /**
         * The AES-256 key is HMAC(key, label + challenge + direction), the same context is bound
         * as associated data, and the derived key is wiped even if the cipher throws.
         */
        internal fun transform(mode: Int, key: ByteArray, challenge: ByteArray, direction: Byte, nonce: ByteArray, data: ByteArray): ByteArray {
            val context = challenge + direction
            val encryptionKey = mac(key, "selvolin-dron/aes-gcm/v1", context)
            return try {
                Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(mode, SecretKeySpec(encryptionKey, "AES"), GCMParameterSpec(128, nonce))
                    updateAAD(context)
                }.doFinal(data)
            } finally {
                encryptionKey.fill(0)
            }
        }
        private fun json(sample: HistorySample): JSONObject = JSONObject().put("id", sample.id).put("radio", sample.radio).put("time", sample.time).put("lat", sample.position.latitude).put("lon", sample.position.longitude).put("alt", sample.position.altitude ?: JSONObject.NULL).put("speed", sample.position.speed ?: JSONObject.NULL).put("direction", sample.position.direction ?: JSONObject.NULL)
        private fun parse(row: JSONObject): HistorySample? {
            // Missing fields fall back to values that fail the checks below: an empty id, time 0,
            // NaN coordinates, or direction -1 when it is not numeric.
            val id = row.optString("id"); val radio = row.optString("radio"); val time = row.optLong("time")
            val lat = row.optDouble("lat"); val lon = row.optDouble("lon")
            val alt = if (row.isNull("alt")) null else row.optDouble("alt")
            val speed = if (row.isNull("speed")) null else row.optDouble("speed")
            val direction = if (row.isNull("direction")) null else row.optInt("direction", -1)
            if (id.length !in 1..40 || id.any { it.code !in 32..126 } || id.isBlank() || radio !in radios) return null
            if (time !in (1704067200000L..System.currentTimeMillis() + 120_000L) || lat !in -90.0..90.0 || lon !in -180.0..180.0 || (lat == 0.0 && lon == 0.0)) return null
            if ((alt != null && alt !in -1_000.0..31_767.5) || (speed != null && speed !in 0.0..254.25) || (direction != null && direction !in 0..360)) return null
            // The prefixed radio label keeps these rows apart from samples heard by this phone.
            return HistorySample(id, "Windows (LAN) · $radio", time, Position(lat, lon, alt, speed, direction))
        }
    }
}
