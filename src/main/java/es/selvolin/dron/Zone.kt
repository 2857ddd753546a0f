/*
 * A circular zone in degrees and metres, built from text by parse, which rejects bad input, and
 * measures haversine distance to a Position.
 */
package es.selvolin.dron

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Una zona: un punto y un radio en metros. */
data class Zone(val latitude: Double, val longitude: Double, val radius: Int) {
    /** Distancia en metros entre [position] y el centro de la zona. */
    fun distance(position: Position): Double {
        val (dLat, dLon) = Math.toRadians(position.latitude - latitude) to Math.toRadians(position.longitude - longitude)
        // Twice the sphere's radius, because haversine distance is 2R·asin(√a).
        val earthDiameter = 12742017.6
        val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(latitude)) * cos(Math.toRadians(position.latitude)) * sin(dLon / 2).pow(2)
        // Clamping keeps rounding from pushing a past 1, where asin would give NaN.
        return earthDiameter * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    companion object {
        /** La zona descrita por los textos dados, o null si no está completa y bien formada. */
        fun parse(lat: String, lon: String, radius: String): Zone? {
            // A decimal comma is accepted, so "40,5" parses as 40.5.
            val latitude = lat.trim().replace(',', '.').toDoubleOrNull() ?: return null
            val longitude = lon.trim().replace(',', '.').toDoubleOrNull() ?: return null
            // The radius must be a whole number, so "150.5" yields null.
            val metres = radius.trim().toIntOrNull() ?: return null
            // Bounds are inclusive, so radius 10 or 50000 passes.
            return if (latitude in -90.0..90.0 && longitude in -180.0..180.0 && metres in 10..50000)
                Zone(latitude, longitude, metres) else null
        }
    }
}
