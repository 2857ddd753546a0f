/*
 * Sends the given rows through the LAN client and returns the observations received in that one
 * exchange.
 */
package es.selvolin.dron

/** Single relay: send pending rows and receive remote observations in one LAN exchange. */
internal class MainActivityRelayExchange(
    private val client: LanClient,
    private val rows: List<HistorySample>,
) {
    suspend fun run(): List<HistorySample> = client.exchange(rows, true)
}
