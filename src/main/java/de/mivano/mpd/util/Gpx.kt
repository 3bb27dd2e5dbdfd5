/*
 * Parses GPX text into a list of points with summary figures, turns those figures into display
 * chips, and finds a position on the track at a given time. parseGpx reads trkpt or rtept points
 * from the XML, sums haversine distance and elevation steps, and takes a duration from the first
 * and last timestamps. tourStats prefers these track figures and falls back to values taken from
 * the metadata description by parseGpxDesc and parseNumber. positionAt uses only points whose time
 * parses as an ISO instant and interpolates between neighbours, treating long recording gaps as
 * pauses.
 */
package de.mivano.mpd.util

import java.io.StringReader
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

// Reine (Android-freie) GPX-Logik.

private val FILENAME_TS = Regex("""(\d{4})-(\d{2})-(\d{2})[_ ](\d{2})-(\d{2})-(\d{2})""")

// Mehr als so viele Sekunden Lücke zwischen zwei Track-Punkten gilt als Pause.
const val LUECKE_SEKUNDEN = 5 * 60L

// Positionsänderung unter dieser Schwelle über den Lücken-Übergang = echte Pause.
const val STILLSTAND_METER = 200.0

/**
 * Liest einen GPX-Text und liefert Trackpunkte (`trkpt`) bzw. Routenpunkte (`rtept`)
 * inkl. Höhe/Zeit sowie Länge, Up-/Down-Höhe (Schrittsumme bei Höhenangaben), Dauer und
 * den metadata-`<desc>`.
 */
fun parseGpx(xmlText: String): GpxTrack {
    val factory = XmlPullParserFactory.newInstance()
    // With namespaces on, parser.name is the local name, so prefixed tags still match the plain
    // names below.
    factory.isNamespaceAware = true
    val parser = factory.newPullParser()
    parser.setInput(StringReader(xmlText))

    val trkpts = ArrayList<GpxPoint>()
    val rtepts = ArrayList<GpxPoint>()
    var desc = ""
    var inMetadata = false
    var inTrkpt = false
    var inRtept = false

    var curLat = 0.0
    var curLon = 0.0
    var curEle: Double? = null
    var curTime: String? = null

    var event = parser.eventType
    while (event != XmlPullParser.END_DOCUMENT) {
        when (event) {
            // nextText leaves the parser on the matching END_TAG, so the next() at the end of the
            // loop carries on normally; only the first desc inside metadata is kept.
            XmlPullParser.START_TAG -> when (parser.name) {
                "metadata" -> inMetadata = true
                "desc" -> if (inMetadata && desc.isEmpty()) desc = parser.nextText()
                "trkpt", "rtept" -> {
                    if (parser.name == "trkpt") inTrkpt = true else inRtept = true
                    // A missing or unparsable coordinate becomes NaN, and the point is then
                    // dropped at its END_TAG.
                    curLat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull() ?: Double.NaN
                    curLon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull() ?: Double.NaN
                    // Reset so elevation or time from the previous point cannot carry over into
                    // this one.
                    curEle = null
                    curTime = null
                }
                "ele" -> if (inTrkpt || inRtept) curEle = parser.nextText().toDoubleOrNull()
                "time" -> if (inTrkpt || inRtept) curTime = parser.nextText()
            }
            XmlPullParser.END_TAG -> when (parser.name) {
                "metadata" -> inMetadata = false
                "trkpt" -> {
                    inTrkpt = false
                    if (!curLat.isNaN() && !curLon.isNaN()) {
                        trkpts.add(GpxPoint(curLat, curLon, curEle, curTime))
                    }
                }
                "rtept" -> {
                    inRtept = false
                    if (!curLat.isNaN() && !curLon.isNaN()) {
                        rtepts.add(GpxPoint(curLat, curLon, curEle, curTime))
                    }
                }
            }
        }
        event = parser.next()
    }

    // Track points win over route points; if neither exists the list is empty and every sum below
    // stays zero.
    val points = if (trkpts.isNotEmpty()) trkpts else rtepts

    var distKm = 0.0
    var ascent = 0.0
    var descent = 0.0
    var hasEle = false
    // Elevation counts only for pairs where both points have ele, e.g. 100, 105, 102 gives ascent
    // 5 and descent 3.
    for (i in 1 until points.size) {
        distKm += haversineKm(points[i - 1].lat, points[i - 1].lon, points[i].lat, points[i].lon)
        val e0 = points[i - 1].ele
        val e1 = points[i].ele
        if (e0 != null && e1 != null) {
            hasEle = true
            val diff = e1 - e0
            if (diff > 0) ascent += diff else descent += abs(diff)
        }
    }

    // Only the first and last timed points matter; points in between are not checked.
    val times = points.mapNotNull { it.time }
    val duration = if (times.size >= 2) parseDuration(times.first(), times.last()) else null

    return GpxTrack(points, distKm, ascent, descent, hasEle, desc, duration)
}

/**
 * Reine Tour-Statistik (Distanz, Zeit, Steigung/Gefälle, Kalorien, HR) – OHNE
 * Pace/Leistung; liefert nur die Darstellungs-Chips.
 */
fun tourStats(track: GpxTrack): List<TourStat> {
    val descStats = parseGpxDesc(track.desc)
    val out = ArrayList<TourStat>()

    // Distanz – aus dem Track nur wenn über 50 m
    if (track.distKm > 0.05) {
        out.add(TourStat("📏", "%.1f km".format(track.distKm)))
    } else descStats["distance"]?.let { out.add(TourStat("📏", it)) }

    // Zeit
    if (track.duration != null) out.add(TourStat("⏱", track.duration))
    else descStats["duration"]?.let { out.add(TourStat("⏱", it)) }

    // Steigung – aus dem Track nur wenn über 5 m
    if (track.hasEle && track.ascent > 5) {
        out.add(TourStat("⬆", "${track.ascent.toInt()} m"))
    } else descStats["elevation"]?.let { out.add(TourStat("⬆", it)) }

    // Gefälle aus dem Track nur, wenn über 20 m UND deutlich vom Anstieg verschieden
    // (mehr als 20 m und mehr als 10 % des Anstiegs).
    if (track.hasEle && track.descent > 20 &&
        abs(track.descent - track.ascent) > 20 &&
        abs(track.descent - track.ascent) > track.ascent * 0.1) {
        out.add(TourStat("⬇", "${track.descent.toInt()} m"))
    }

    // Calories and heart rate come only from the description, never from the track.
    descStats["calories"]?.let { out.add(TourStat("🔥", it)) }
    descStats["hr"]?.let { out.add(TourStat("\u2764\ufe0f", it)) }

    return out
}

private fun parseGpxDesc(desc: String): Map<String, String> {
    val m = LinkedHashMap<String, String>()
    if (desc.isBlank()) return m

    parseNumber(desc, Regex("""Distanz:\s*([\d.,]+)\s*km"""))?.let {
        m["distance"] = "%.1f km".format(it)
    }
    // Example: "Zeit: 1h 5min" becomes "1:05 h".
    Regex("""Zeit:\s*(\d+)h\s*(\d+)min""").find(desc)?.let { mr ->
        m["duration"] = "${mr.groupValues[1]}:${mr.groupValues[2].padStart(2,'0')} h"
    }
    // The description's maximum height fills the same chip slot that the track's ascent would.
    parseNumber(desc, Regex("""Höhe max:\s*([\d.,]+)\s*m"""))?.let {
        m["elevation"] = "${it.toInt()} m"
    }
    parseNumber(desc, Regex("""Kalorien:\s*([\d.,]+)\s*kcal"""))?.let {
        m["calories"] = "${it.toInt()} kcal"
    }
    parseNumber(desc, Regex("""Ø HR:\s*([\d.,]+)\s*bpm"""))?.let {
        m["hr"] = "${it.toInt()} bpm"
    }
    return m
}

private fun parseDuration(startIso: String, endIso: String): String? {
    return try {
        val start = Instant.parse(startIso)
        val end = Instant.parse(endIso)
        // Sub-second parts are dropped; a zero or negative span gives null. Example: 5400 s gives
        // h 1, min 30, "1:30 h"; 2700 s gives "45 min".
        val secs = end.epochSecond - start.epochSecond
        if (secs <= 0) return null
        val h = secs / 3600
        val min = (secs % 3600) / 60
        // An unparsable timestamp makes Instant.parse throw, which yields null.
        if (h > 0) "${h}:${min.toString().padStart(2,'0')} h" else "$min min"
    } catch (_: Exception) { null }
}

/**
 * Liest den Dateinamen-Zeitstempel (lokale Zeit, Zeitzone des Systems) als Sekunden seit Epoch.
 */
fun filenameEpochSeconds(filename: String): Long? {
    // Date and time are separated by an underscore or a space; out-of-range parts such as month 13
    // make LocalDateTime.of throw, giving null.
    val mr = FILENAME_TS.find(filename) ?: return null
    return try {
        val (y, mo, d, h, mi, s) = mr.destructured
        LocalDateTime.of(y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt(), s.toInt())
            .atZone(ZoneId.systemDefault()).toEpochSecond()
    } catch (_: Exception) {
        null
    }
}

/**
 * Position eines (potentiellen) Gastes auf dem Track bei `epochSeconds`. Interpoliert linear
 * zwischen den Trackpunkten, erkennt Aufnahme-Lücken als Pause (innerhalb von [STILLSTAND_METER] -> steht,
 * darüber -> kein Ghost) und liefert die Position bzw. null (kein Ghost).
 */
fun positionAt(track: GpxTrack, epochSeconds: Long): TrackPosition? {
    // Points without a time, or with one that does not parse, are skipped; the rest keep document
    // order.
    val timed = track.points.mapNotNull { p ->
        p.time?.let { t -> runCatching { Instant.parse(t).epochSecond }.getOrNull()?.let { it to p } }
    }
    if (timed.size < 2) return null
    // Up to ten minutes before the first or after the last timed point, the position is pinned to
    // that end point; further out there is none.
    val slack = 10 * 60L
    val firstT = timed.first().first
    val lastT = timed.last().first
    if (epochSeconds < firstT - slack || epochSeconds > lastT + slack) return null
    if (epochSeconds <= firstT) return TrackPosition(timed.first().second.lat, timed.first().second.lon)
    if (epochSeconds >= lastT) return TrackPosition(timed.last().second.lat, timed.last().second.lon)
    for (i in 1 until timed.size) {
        val (t1, p1) = timed[i - 1]
        val (t2, p2) = timed[i]
        // The first pair whose times bracket the requested time is used.
        if (t1 <= epochSeconds && epochSeconds <= t2) {
            val gap = t2 - t1
            // Example: points 400 s apart that are 150 m from each other give a standing position
            // at the earlier point; 250 m apart gives null.
            if (gap > LUECKE_SEKUNDEN) {
                val dm = haversineKm(p1.lat, p1.lon, p2.lat, p2.lon) * 1000
                // steht auf der Pause-Position, wenn sich die Spur über die Lücke kaum bewegt
                return if (dm <= STILLSTAND_METER) TrackPosition(p1.lat, p1.lon) else null
            }
            // Example: t1 100, t2 160, request 130 gives f 0.5, the midpoint; the equal-time check
            // avoids dividing by zero.
            val f = if (t2 == t1) 0.0 else (epochSeconds - t1).toDouble() / gap
            return TrackPosition(p1.lat + (p2.lat - p1.lat) * f, p1.lon + (p2.lon - p1.lon) * f)
        }
    }
    // Reached only when no pair brackets the time, for example when timestamps do not rise.
    return null
}

/** Luftlinien-Abstand in km (Haversine). */
fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    // Mean Earth radius in km, so the result is in km.
    val r = 6371.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
    return r * 2 * atan2(sqrt(a), sqrt(1 - a))
}

private fun parseNumber(desc: String, rx: Regex): Double? {
    // "," als Dezimal-Trennzeichen ("17,9 km") → durch "." ersetzen
    val raw = rx.find(desc)?.groupValues?.get(1) ?: return null
    // A value such as "1.234,5" turns into "1.234.5", which does not parse, so null is returned.
    return raw.replace(',', '.').toDoubleOrNull()
}
