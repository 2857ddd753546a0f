package es.selvolin.dron

import android.database.DatabaseUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalHistoryTest {
    private val history = LocalHistory(RuntimeEnvironment.getApplication())
    private fun sample(id: String, radio: String, time: Long, lat: Double = 40.0) =
        HistorySample(id, radio, time, Position(lat, -3.0, null, 1.5, 90))
    private fun count() = DatabaseUtils.queryNumEntries(history.readableDatabase, "samples")

    @Test fun recentFiltersLocalRowsAndKeepsItsLimits() {
        for (i in 0 until 130) {
            history.add(sample("L$i", listOf("BLE", "Wi-Fi Beacon", "Wi-Fi NAN")[i % 3], 1_000L + i))
            history.add(sample("W$i", "Windows (LAN) · BLE", 2_000L + i))
        }
        val local = history.recent(true)
        assertEquals(125, local.size)
        assertTrue(local.all { it.id.startsWith("L") })
        assertEquals(1_129L, local.first().time)
        val all = history.recent()
        assertEquals(250, all.size)
        assertEquals(listOf(2_129L, 2_128L), all.take(2).map { it.time })
        assertEquals(sample("W129", "Windows (LAN) · BLE", 2_129L), all.first())
        history.clear()
        assertEquals(0L, count())
    }

    @Test fun duplicatesAreIgnoredAndPruningKeepsTheNewestRows() {
        history.add(sample("D", "BLE", 5L, 41.0))
        history.add(sample("D", "BLE", 5L, 42.0))
        assertEquals(listOf(41.0), history.recent().map { it.position.latitude })
        for (i in 1 until 10_100) history.add(sample("P", "BLE", 10L + i))
        assertEquals(10_000L, count())
        assertEquals(110L, DatabaseUtils.longForQuery(history.readableDatabase, "SELECT MIN(received) FROM samples", null))
    }
}
