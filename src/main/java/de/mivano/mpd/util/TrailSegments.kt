package de.mivano.mpd.util

import de.mivano.mpd.api.TrailPoint
import de.mivano.mpd.api.TrailVisit

/**
 * Zerlegt die GPS-Punkte eines Tages in Abschnitte, damit Lücken in der Spur nicht
 * als gerade Verbindungslinie gezeichnet werden: Ein neuer Abschnitt beginnt bei einem
 * Quellenwechsel oder wenn zwischen zwei Punkten mehr als [gapSeconds] liegen.
 * Punkte innerhalb eines Halts werden durch dessen Mittelpunkt ersetzt.
 * Abschnitte mit weniger als zwei Punkten entfallen.
 */
fun tagesAbschnitte(
    points: List<TrailPoint>,
    visits: List<TrailVisit>,
    gapSeconds: Long = 1800L,
): List<List<Pair<Double, Double>>> {
    val out = mutableListOf<List<Pair<Double, Double>>>()
    var current = mutableListOf<Pair<Double, Double>>()
    fun flush() { if (current.size >= 2) out += current; current = mutableListOf() }

    var lastSource: String? = null
    var lastTst = 0L
    var visit: TrailVisit? = null
    for (p in points) {
        // Halt suchen, in dessen Zeitraum der Punkt fällt
        val v = visits.firstOrNull { p.tst in it.startTs..it.endTs }
        if (v != null) {
            // Im Halt: nur den Mittelpunkt zeigen (einmal pro Halt)
            if (visit !== v) {
                // The stop centre closes the open segment, and the next segment later starts from
                // it unless a gap follows the stop.
                if (current.isNotEmpty() && (lastSource == null || lastSource == p.source)) {
                    current.add(v.lat to v.lon) // hinführen — aber nicht über einen Quellenwechsel
                }
                flush()
                visit = v
            }
            // Points inside a stop still advance time and source, so the gap after a stop is
            // measured from its last point.
            lastTst = p.tst
            lastSource = p.source
            continue
        }
        // Lücke = andere Quelle ODER lange Pause — dann nicht verbinden
        val broken = lastSource != null && (p.source != lastSource || p.tst - lastTst > gapSeconds)
        if (broken) flush()
        // nach einem Halt: vom Halt-Mittelpunkt aus weiterführen
        visit?.let { v ->
            if (!broken) current.add(v.lat to v.lon)
            visit = null
        }
        current.add(p.lat to p.lon)
        lastTst = p.tst
        lastSource = p.source
    }
    flush()
    return out
}
