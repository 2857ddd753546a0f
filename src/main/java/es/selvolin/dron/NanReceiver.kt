/*
 * Listens passively over Wi-Fi Aware for a fixed service name and turns what peers send into
 * RemoteId frames for the caller. start first stops any earlier run, then attaches and subscribes
 * inside the attach callback. Discovery info and messages are routed through RemoteId.decodeNan to
 * onFrame. A generation counter shared by every callback lets stop invalidate work still in
 * flight, and all callbacks run on the main-thread handler.
 */
package es.selvolin.dron

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareSession
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

@SuppressLint("MissingPermission")
class NanReceiver(context: Context) {
    private val manager = context.getSystemService(WifiAwareManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private var awareSession: WifiAwareSession? = null
    private var subscription: SubscribeDiscoverySession? = null
    // Incremented on every stop so callbacks from an earlier start are ignored.
    private var generation = 0

    /**
     * False when the system service is missing as well as when Wi-Fi Aware is currently off.
     */
    val available: Boolean get() = manager?.isAvailable == true

    fun start(status: (String) -> Unit, onFrame: (String, RemoteId, Long) -> Unit) {
        // Closing the previous sessions and bumping generation before capturing current makes
        // every callback left over from an older start ignore itself.
        stop()
        val current = generation
        if (manager == null || !available) {
            status("Wi-Fi Aware no disponible")
            return
        }
        val service = "org.opendroneid.remoteid"
        val config = SubscribeConfig.Builder()
            .setServiceName(service)
            .setSubscribeType(SubscribeConfig.SUBSCRIBE_TYPE_PASSIVE)
            .build()
        try {
            manager.attach(object : AttachCallback() {
                override fun onAttached(session: WifiAwareSession) {
                    // A stop or restart arrived while attaching, so the new session is closed
                    // instead of kept.
                    if (current != generation) { session.close(); return }
                    awareSession = session
                    try {
                        session.subscribe(config, object : DiscoverySessionCallback() {
                            override fun onSubscribeStarted(discovery: SubscribeDiscoverySession) {
                                if (current != generation) { discovery.close(); return }
                                subscription = discovery
                                status("Escuchando")
                            }
                            override fun onSessionConfigFailed() { if (current == generation) status("Suscripción rechazada por Android") }
                            override fun onSessionTerminated() { if (current == generation) status("Suscripción terminada") }
                            override fun onServiceDiscovered(peer: PeerHandle, serviceSpecificInfo: ByteArray?, matchFilter: List<ByteArray>?) {
                                receive(peer, serviceSpecificInfo)
                            }
                            override fun onMessageReceived(peer: PeerHandle, message: ByteArray) {
                                receive(peer, message)
                            }
                            // Discovery info and direct messages are decoded the same way. The
                            // peer handle's hash becomes the sender key and elapsedRealtime the
                            // receive time. Payloads from a stopped run, null payloads or
                            // undecodable ones produce no frame.
                            private fun receive(peer: PeerHandle, data: ByteArray?) {
                                if (current == generation && data != null) {
                                    RemoteId.decodeNan(data)?.let {
                                        onFrame(peer.hashCode().toString(), it, SystemClock.elapsedRealtime())
                                    }
                                }
                            }
                        }, handler)
                    } catch (_: SecurityException) {
                        status("Permiso Wi-Fi Aware pendiente")
                    }
                }
                override fun onAttachFailed() { if (current == generation) status("Wi-Fi Aware no ha iniciado") }
            }, handler)
        } catch (_: SecurityException) {
            status("Permiso Wi-Fi Aware pendiente")
        }
    }

    fun stop() {
        // Incrementing before closing means callbacks already queued on the handler see a stale
        // generation; repeated calls only bump the counter.
        generation += 1
        subscription?.close()
        subscription = null
        awareSession?.close()
        awareSession = null
    }
}
