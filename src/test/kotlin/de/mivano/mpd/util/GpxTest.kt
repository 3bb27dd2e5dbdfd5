/*
 * Checks that GPX text is parsed into points, length, climb and duration, that stat chips are
 * built from the result, and that a position is looked up by time. Each test parses GPX 1.1 text
 * made by gpx, which puts its desc argument into the metadata.
 */
package de.mivano.mpd.util

import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class GpxTest {
    private fun gpx(body: String, desc: String = "") = """<?xml version="1.0"?>
        <gpx xmlns="http://www.topografix.com/GPX/1/1"><metadata><desc>$desc</desc></metadata>$body</gpx>"""

    /**
     * There are three valid track points. The one with lat "oops" is expected to be dropped, and
     * the route point to be ignored because track points exist.
     */
    private val track = gpx(
        """<trk><trkseg>
        <trkpt lat="48.0" lon="11.0"><ele>500</ele><time>2024-05-01T10:00:00Z</time></trkpt>
        <trkpt lat="48.01" lon="11.0"><ele>540</ele><time>2024-05-01T10:04:00Z</time></trkpt>
        <trkpt lat="48.02" lon="11.0"><ele>530</ele><time>2024-05-01T11:30:00Z</time></trkpt>
        <trkpt lat="oops" lon="11.0"/>
        </trkseg></trk><rte><rtept lat="1.0" lon="1.0"/></rte>"""
    )

    @Test
    fun `a track gives its points, length, climb and duration`() {
        val t = parseGpx(track)
        assertEquals(3, t.points.size)
        // 0.02° of latitude is about 2.22 km. The climb is 500→540 m up and 540→530 m down, and
        // 10:00 to 11:30 gives 1:30 h.
        assertEquals(2.22, t.distKm, 0.01)
        assertEquals(40.0, t.ascent)
        assertEquals(10.0, t.descent)
        assertEquals("1:30 h", t.duration)
        // Commas are turned into dots so the check holds under a locale that uses a decimal comma.
        assertEquals(listOf("📏" to "2.2 km", "⏱" to "1:30 h", "⬆" to "40 m"),
            tourStats(t).map { it.icon to it.text.replace(',', '.') })
    }

    @Test
    fun `route points count only without track points, and the desc fills missing chips`() {
        // Two route points without times leave duration null, so the chips come from the desc:
        // 17,9 km, 1h 5min read as 1:05 h, and 800 kcal.
        val t = parseGpx(gpx("""<rte><rtept lat="1.0" lon="1.0"/><rtept lat="1.0" lon="1.0"/></rte>""",
            "Distanz: 17,9 km Zeit: 1h 5min Kalorien: 800 kcal"))
        assertEquals(2, t.points.size)
        assertNull(t.duration)
        assertEquals(listOf("📏" to "17.9 km", "⏱" to "1:05 h", "🔥" to "800 kcal"),
            tourStats(t).map { it.icon to it.text.replace(',', '.') })
    }

    @Test
    fun `the position between two fixes is interpolated, and a long gap with movement has none`() {
        val t = parseGpx(track)
        val start = java.time.Instant.parse("2024-05-01T10:00:00Z").epochSecond
        val mitte = assertNotNull(positionAt(t, start + 120))
        // 120 s is half of the 240 s between the first two fixes, so lat lies halfway from 48.0 to
        // 48.01.
        assertEquals(48.005, mitte.lat, 1e-9)
        // 10:04 → 11:30 is a recording gap over 5 minutes in which the track moved ~1.1 km.
        assertNull(positionAt(t, start + 3600))
        // A time before the first fix also gives null.
        assertNull(positionAt(t, start - 3600))
    }
}
