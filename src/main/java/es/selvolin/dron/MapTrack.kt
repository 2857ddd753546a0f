/*
 * Holds a list of positions for one track plus an active flag.
 */
package es.selvolin.dron

data class MapTrack(val points: List<Position>, val active: Boolean)
