/*
 * One position report with its source id, radio label and time.
 */
package es.selvolin.dron

data class HistorySample(val id: String, val radio: String, val time: Long, val position: Position)
