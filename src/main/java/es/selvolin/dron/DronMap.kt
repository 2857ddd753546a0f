/*
 * Draws each track and the alert zone on a plain Canvas. A local flat projection around the mean
 * of every point fits them all on the canvas; no map tiles are drawn and nothing is fetched.
 */
package es.selvolin.dron

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/** Mapa sin teselas: rastros activos y caducados en colores distintos y la zona como círculo. */
@Composable
fun DronMap(tracks: List<MapTrack>, zone: Zone?, modifier: Modifier = Modifier) {
    Canvas(modifier.testTag("DronMap")) {
        val points = tracks.flatMap { it.points }
        val lats = points.map { it.latitude } + listOfNotNull(zone?.latitude)
        val lons = points.map { it.longitude } + listOfNotNull(zone?.longitude)
        if (lats.isEmpty()) return@Canvas
        // Metres per degree on the sphere that Zone.distance uses.
        val metresPerDegree = 6_371_008.8 * Math.PI / 180
        val lat0 = lats.average()
        val lon0 = lons.average()
        val xScale = metresPerDegree * cos(Math.toRadians(lat0))
        fun metres(latitude: Double, longitude: Double) =
            Offset(((longitude - lon0) * xScale).toFloat(), ((lat0 - latitude) * metresPerDegree).toFloat())
        val projected = tracks.map { track -> track.points.map { metres(it.latitude, it.longitude) } }
        val centre = zone?.let { metres(it.latitude, it.longitude) }
        val reach = zone?.radius?.toFloat() ?: 0f
        val extent = projected.flatten() + listOfNotNull(centre?.minus(Offset(reach, reach)), centre?.plus(Offset(reach, reach)))
        val left = extent.minOf { it.x }
        val right = extent.maxOf { it.x }
        val top = extent.minOf { it.y }
        val bottom = extent.maxOf { it.y }
        // At least 100 m across, so a single point does not blow up the scale.
        val scale = 0.9f * min(size.width, size.height) / max(max(right - left, bottom - top), 100f)
        fun place(point: Offset) = Offset(
            size.width / 2 + (point.x - (left + right) / 2) * scale,
            size.height / 2 + (point.y - (top + bottom) / 2) * scale,
        )
        if (zone != null && centre != null) {
            drawCircle(Color(0xFFFFCC75), zone.radius * scale, place(centre), style = Stroke(2.dp.toPx()))
        }
        for ((track, points) in tracks.zip(projected)) {
            val colour = if (track.active) Color(0xFF8AEAD0) else Color(0xFFB4BBC3)
            val line = points.map(::place)
            line.zipWithNext { from, to -> drawLine(colour, from, to, 3.dp.toPx()) }
            line.lastOrNull()?.let { drawCircle(colour, 5.dp.toPx(), it) }
        }
    }
}
