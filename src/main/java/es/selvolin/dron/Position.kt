/*
 * Decoded location; altitude, speed and direction are null when unknown or rejected by the
 * decoder.
 */
package es.selvolin.dron

data class Position(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val speed: Double?,
    val direction: Int?,
)
