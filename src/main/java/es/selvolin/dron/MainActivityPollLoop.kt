/*
 * Once per second, stamps the activity's shared clock and drops in-memory entries by age; then,
 * while running, it requests a Wi-Fi scan once its deadline has passed and relays pending rows
 * when the LAN is idle.
 */
package es.selvolin.dron

import android.os.SystemClock
import kotlinx.coroutines.delay

/** Poll loop: expire cache, purge stale maps, kick Wi-Fi scan and relay as needed. */
internal class MainActivityPollLoop(private val activity: MainActivity) {

    suspend fun run() {
        while (true) {
            activity.now = SystemClock.elapsedRealtime()
            // Aging puro (sin disco): caché y registros antiguos caen solos.
            val expired = activity.seen.entries.filter {
                // Seen entries expire after ten minutes, so a timestamp of 5,000 ms goes once now
                // exceeds 605,000.
                activity.now - it.value.timestamp > 600_000L
            }.map { it.key }
            expired.forEach { key ->
                activity.seen.remove(key)
                // Also drops the Wi-Fi timestamp keyed by the text after the key's first slash.
                activity.wifiTimestamps.remove(key.substringAfter('/'))
            }
            activity.inside.entries.removeAll {
                activity.now - it.value > 180_000L
            }
            activity.lastSaved.entries.removeAll {
                activity.now - it.value > 600_000L
            }
            if (activity.running && activity.receiverRegistered && activity.now >= activity.nextWifiScan) {
                activity.requestWifiScan()
            }
            if (activity.running && !activity.lanBusy && activity.pendingRelay.isNotEmpty()) {
                activity.relay()
            }
            delay(1000L)
        }
    }
}
