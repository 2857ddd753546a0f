/*
 * Pushes the activity's recent history over the LAN, adds each returned remote sample to that
 * history, and reports how many arrived.
 */
package es.selvolin.dron

/** Bidirectional dump trigger with a count. */
internal class MainActivitySyncCount(
    private val activity: MainActivity,
    private val client: LanClient
) {
    suspend fun run(): Int {
        val remote = client.exchange(activity.history.recent(true), false)
        remote.forEach(activity.history::add)
        return remote.size
    }
}
