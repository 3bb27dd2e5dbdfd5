/*
 * Checks the map arithmetic, the map composable's gestures, the text helpers of the trails and
 * tours screens, and the place search. Each test builds its own inputs. The drag test runs the
 * composable in a Compose UI test and then reads back the same KartenZustand the map was given, so
 * the map must write its new centre into that object. Two tests change JVM-wide state (the default
 * time zone and the system property mpd.nominatim) and restore it in a finally block, so other
 * tests in the same JVM do not see the change.
 */
package de.mivano.mpd.ui.karte

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import org.junit.jupiter.api.Assertions.assertTrue
import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.stub.StubServer
import de.mivano.mpd.ui.formatTourDate
import de.mivano.mpd.ui.humanDuration
import de.mivano.mpd.ui.trailsErrorText
import de.mivano.mpd.ui.tzMinutesAt
import de.mivano.mpd.util.Nominatim
import de.mivano.mpd.util.geocodePlace
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.time.LocalDate
import java.util.TimeZone
import kotlin.math.floor

/** The rules under the map and the trails and tours screens, and the geocoder client against its stand-in. */
@OptIn(ExperimentalTestApi::class)
class KarteTest {
    @Test
    fun `Web Mercator gives the slippy tile of a place and back`() {
        // Berlin, 52.52 N 13.405 E, lies in tile 10/550/335.
        assertEquals(550, floor(WebMercator.xTile(13.405, 10)).toInt())
        // As for the column above, floor keeps the tile index and drops the position inside the
        // tile. By the usual Web Mercator formula the column is (13.405 + 180) / 360 × 1024 ≈
        // 550.1, hence 550.
        assertEquals(335, floor(WebMercator.yTile(52.52, 10)).toInt())
        // At zoom 1 the world is 2 tiles high, so the equator falls exactly on the row boundary y
        // = 1.0.
        assertEquals(1.0, WebMercator.yTile(0.0, 1), 1e-9)
        // These round trips require lat and lon to invert yTile and xTile to within 1e-9. The
        // second one uses a western, negative longitude.
        assertEquals(52.52, WebMercator.lat(WebMercator.yTile(52.52, 14), 14), 1e-9)
        assertEquals(-120.5, WebMercator.lon(WebMercator.xTile(-120.5, 3), 3), 1e-9)
    }

    @Test
    fun `the map follows a whole drag, and a tap after it names the new centre`() = runComposeUiTest {
        // The same state object is read after the gestures, so the map must change this object's
        // lon when it is dragged.
        val zustand = KartenZustand(48.0, 11.0, 10)
        var getippt: GeoPunkt? = null
        setContent { KachelKarte(zustand, KachelEbene.STANDARD, Modifier.size(400.dp).testTag("karte"), onTap = { getippt = it }) }
        // This is the centre's pixel x at zoom 10, taking 256 pixels per tile.
        val vorher = WebMercator.xTile(zustand.lon, 10) * 256
        // Ten moves of 20 px to the left make a 200 px drag, which should shift the centre east
        // and raise its pixel x. The check below asks for more than 150 of those 200 px.
        onNodeWithTag("karte").performTouchInput { down(center); repeat(10) { moveBy(Offset(-20f, 0f)) }; up() }
        waitForIdle()
        assertTrue(WebMercator.xTile(zustand.lon, 10) * 256 - vorher > 150)
        onNodeWithTag("karte").performTouchInput { click(center) }
        // The tap callback is awaited for up to 5 s instead of being expected to have run at once.
        waitUntil(timeoutMillis = 5_000) { getippt != null }
        // A tap in the middle of the map must give the current centre's longitude, the one left by
        // the drag.
        assertEquals(zustand.lon, getippt!!.lon, 1e-6)
    }

    @Test
    fun `a view that holds all points is centred on them at the closest zoom`() {
        // The bounds 48.10–48.13 and 11.50–11.52 give the midpoint 48.115, 11.51. Zoom 13 is the
        // expected closest zoom that still shows both points.
        val z = KartenZustand.umfassend(listOf(GeoPunkt(48.10, 11.50), GeoPunkt(48.13, 11.52)))
        assertEquals(48.115, z.lat, 1e-9)
        assertEquals(11.51, z.lon, 1e-9)
        assertEquals(13, z.zoom)
        // A single point has no extent, and the view is then expected at zoom 16.
        assertEquals(16, KartenZustand.umfassend(listOf(GeoPunkt(1.0, 2.0))).zoom)
    }

    @Test
    fun `the tz offset follows summer time, durations and tour dates read as text`() {
        val vorher = TimeZone.getDefault()
        // The offset depends on the JVM default zone, so it is pinned to Berlin here. It is
        // restored in finally because every test in the JVM shares it.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
            // Berlin is UTC+2 (120 min) in July under summer time and UTC+1 (60 min) in January.
            assertEquals(120, tzMinutesAt(LocalDate.of(2024, 7, 1)))
            assertEquals(60, tzMinutesAt(LocalDate.of(2024, 1, 1)))
        } finally { TimeZone.setDefault(vorher) }
        // 3900 s is 65 min, which reads as one hour and a zero-padded 05. 600 s has no hour part.
        assertEquals("1 h 05 min", humanDuration(3900))
        assertEquals("10 min", humanDuration(600))
        // An ISO date-time becomes day.month.year, and an empty string stays empty.
        assertEquals("01.05.2024", formatTourDate("2024-05-01T10:00"))
        assertEquals("", formatTourDate(""))
    }

    @Test
    fun `a server error shows its detail`() {
        // An MpdHttpException shows its detail text without the status, and any other exception
        // shows its message.
        assertEquals("No such device", trailsErrorText(MpdHttpException(404, "No such device")))
        assertEquals("kaputt", trailsErrorText(IllegalStateException("kaputt")))
    }

    @Test
    fun `the place search finds a place of the geocoder's list`(@TempDir daten: File) {
        // The place list is written into the data folder, from which the test expects the stub to
        // answer /geocoder.
        File(daten, "geocoder.json").writeText("""[{"name": "Berlin, Deutschland", "lat": 52.52, "lon": 13.405}]""")
        val server = StubServer.start(dataDir = daten, adminUser = "admin", adminPassword = "geheim-genug-1")
        // This points Nominatim at the stub. The property is cleared and the server stopped in
        // finally, so later tests reach neither.
        System.setProperty("mpd.nominatim", "${server.baseUrl}/geocoder")
        try {
            runBlocking {
                // The lower-case query must find "Berlin, Deutschland" and an unknown name must
                // give null. geocodePlace must give the same hit as a lat to lon pair.
                assertEquals(Nominatim.Treffer(52.52, 13.405, "Berlin, Deutschland"), Nominatim.suche("berlin"))
                assertNull(Nominatim.suche("Atlantis"))
                assertEquals(52.52 to 13.405, geocodePlace("Berlin"))
            }
        } finally { System.clearProperty("mpd.nominatim"); server.stop() }
    }
}
