/*
 * Checks three helpers: apiUrl builds request URLs from a base address, path segments and optional
 * query values. It rejects an invalid address with a localized IOException. moduleKeyForPath maps
 * an API path to its module key.
 */
package de.mivano.mpd.api

import java.io.IOException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ApiUrlTest {
    @Test
    fun `segments are encoded one by one and null query values are left out`() {
        // "Rom/Neapel 2024" stays one segment, its slash encoded as %2F and its space as %20; the
        // base's trailing slash is not doubled and the null skip value is dropped.
        val url = apiUrl("https://127.0.0.1:8443/mpd/", listOf("album", "shared", "Rom/Neapel 2024"),
            mapOf("size" to "s", "skip" to null))
        assertEquals("https://127.0.0.1:8443/mpd/api/album/shared/Rom%2FNeapel%202024?size=s", url.toString())
    }

    @Test
    fun `an address that is no server's fails with the program's own message`() {
        // The message depends on the current language, so either text passes.
        val e = assertFailsWith<IOException> { apiUrl("kein server", listOf("whoami")) }
        assertTrue(e.message in setOf("Invalid server address.", "Ungültige Serveradresse."))
    }

    @Test
    fun `a plus-module route maps to its module by the part before the hyphen`() {
        // "trails-stats" gives "trails" even behind the /mpd prefix; a route without a hyphen maps
        // to itself, and other routes give null.
        assertEquals("trails", moduleKeyForPath("/mpd/api/trails-stats/day"))
        assertEquals("tours", moduleKeyForPath("/api/tours"))
        assertNull(moduleKeyForPath("/api/album/shared/x"))
        assertNull(moduleKeyForPath("/api"))
    }
}
