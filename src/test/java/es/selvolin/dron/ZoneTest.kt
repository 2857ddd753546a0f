/*
 * Checks the input rules of Zone.parse and that Zone.distance gives great-circle metres.
 */
package es.selvolin.dron

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ZoneTest {
    @Test fun parseAcceptsOnlyCompleteZonesWithinBounds() {
        // Input is trimmed and a comma works as the decimal point, so " 40,5 " parses as 40.5.
        assertEquals(Zone(40.5, -3.25, 10), Zone.parse(" 40,5 ", "-3.25", " 10 "))
        assertEquals(Zone(-90.0, 180.0, 50000), Zone.parse("-90", "180", "50000"))
        // The rejected cases fix the rules: empty or non-numeric text, a fractional radius, a
        // radius outside 10..50000, latitude past ±90 and longitude past ±180.
        for ((lat, lon, radius) in listOf(
            Triple("", "1", "500"), Triple("1", "x", "500"), Triple("1", "1", "150.5"), Triple("1", "1", "9"),
            Triple("1", "1", "50001"), Triple("90.1", "1", "500"), Triple("1", "-180.1", "500"),
        )) assertNull(Zone.parse(lat, lon, radius))
    }

    @Test fun distanceIsHaversineInMetres() {
        val zone = Zone(40.4, -3.7, 500)
        assertEquals(0.0, zone.distance(Position(40.4, -3.7, null, null, null)), 1e-9)
        assertEquals(111_195.08, zone.distance(Position(41.4, -3.7, null, null, null)), 0.01)
        assertEquals(84_678.86, zone.distance(Position(40.4, -2.7, null, null, null)), 1.0)
        assertEquals(20_015_114.44, Zone(0.0, 0.0, 10).distance(Position(0.0, 180.0, null, null, null)), 0.1)
    }
}
