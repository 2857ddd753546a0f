/*
 * Stand-in for the Windows receiver, for the tests only: the app's LAN peer, written from the
 * client side in LanClient.kt. On TCP port 47127 it proves the pairing code with an HMAC over a
 * fresh challenge, opens the phone's one AES-256-GCM frame, stores its samples and answers with the
 * rows it holds, newest first, at most 250. On UDP port 47127 it answers the discovery probe. The
 * crypto uses javax.crypto directly, apart from LanClient, so that a fault on either side shows.
 */
package es.selvolin.dron

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** Started with the pairing code (Base64 of 32 bytes); [stop] closes both ports. */
open class WindowsReceiver(code: String) {
    private val key = Base64.getDecoder().decode(code)
    private val rows = mutableListOf<JSONObject>()
    private val tcp = ServerSocket(47127)
    private val udp = DatagramSocket(47127)
    private val workers = listOf(thread { serveTcp() }, thread { serveUdp() })

    /** The samples received so far, as the phones sent them. */
    val samples: List<JSONObject> get() = synchronized(rows) { rows.toList() }

    fun stop() {
        tcp.close()
        udp.close()
        workers.forEach { it.join() }
    }

    private fun serveTcp() {
        while (true) {
            val socket = try { tcp.accept() } catch (e: IOException) { return }
            // A wrong code or a bad frame ends that connection only.
            try { socket.use(::exchange) } catch (e: Exception) {}
        }
    }

    private fun exchange(socket: Socket) {
        socket.soTimeout = 5_000
        val input = DataInputStream(socket.getInputStream())
        val output = DataOutputStream(socket.getOutputStream())
        val challenge = ByteArray(32).also(SecureRandom()::nextBytes)
        output.write(challenge + hmac("selvolin-dron/server/v1", challenge))
        output.flush()
        val size = input.readInt()
        if (size !in 29..1_000_000) throw IOException("Bad frame length $size")
        val frame = ByteArray(size).also(input::readFully)
        val plain = cipher(Cipher.DECRYPT_MODE, challenge, 1, frame.copyOf(12)).doFinal(frame, 12, size - 12)
        val samples = JSONObject(String(plain, Charsets.UTF_8)).getJSONArray("samples")
        val reply = synchronized(rows) {
            for (index in 0 until samples.length()) rows.add(samples.getJSONObject(index))
            JSONArray(rows.sortedByDescending { it.getLong("time") }.take(250))
        }
        val sealed = seal(challenge, 2, reply.toString().toByteArray(Charsets.UTF_8))
        output.writeInt(sealed.size)
        output.write(sealed)
        output.flush()
    }

    /** The reply frame's body for [direction]: a fresh nonce, then the ciphertext with its tag. */
    protected open fun seal(challenge: ByteArray, direction: Byte, plain: ByteArray): ByteArray {
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        return nonce + cipher(Cipher.ENCRYPT_MODE, challenge, direction, nonce).doFinal(plain)
    }

    private fun cipher(mode: Int, challenge: ByteArray, direction: Byte, nonce: ByteArray): Cipher {
        val context = challenge + direction
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(hmac("selvolin-dron/aes-gcm/v1", context), "AES"), GCMParameterSpec(128, nonce))
            updateAAD(context)
        }
    }

    private fun hmac(label: String, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal(label.toByteArray(Charsets.US_ASCII) + data)

    private fun serveUdp() {
        val answer = "SELVOLIN-DRON/1!".toByteArray(Charsets.US_ASCII)
        while (true) {
            val packet = DatagramPacket(ByteArray(64), 64)
            try { udp.receive(packet) } catch (e: IOException) { return }
            if (String(packet.data, 0, packet.length, Charsets.US_ASCII) == "SELVOLIN-DRON/1?") {
                udp.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            }
        }
    }
}
