/*
 * Checks the rule functions of Regeln as small truth tables, without a server or UI. One test
 * pairs roles with the demo flag and space for curating and contributing. The other walks
 * darfLoeschen, each call changing one default so that the first deciding check shows.
 */
package de.mivano.mpd.data

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class RegelnTest {
    @Test
    fun `rights follow role and space, and demo mode has none`() {
        // Expected, in order: admin may curate shared, editor may not, viewer may not curate
        // personal, editor may contribute to shared.
        assertEquals(listOf(true, false, false, true),
            listOf("admin", "editor").map { Regeln.darfKuratieren(it, false, "shared") } +
                listOf(Regeln.darfKuratieren("viewer", false, "personal"), Regeln.darfBeitragen("editor", false, "shared")))
        assertEquals(false, Regeln.darfBeitragen("admin", true, "personal"))
    }

    @Test
    fun `deleting a row is checked in order - device copy, right, album share, reference, album folder`() {
        val ordner = setOf("shared" to "Urlaub")
        // Defaults describe an ordinary shared row that the user has the right to delete, in an
        // album whose folder is not in the listed album folders.
        fun darf(geraet: Boolean = false, ref: Boolean = false, ausAlbum: Boolean = false, recht: Boolean = true,
                 album: String = "Sonst", o: Set<Pair<String, String>>? = ordner) =
            Regeln.darfLoeschen(geraet, ref, ausAlbum, "shared", album, recht, o)
        // A device copy is allowed even without the right, so that check comes before the right.
        assertEquals(true, darf(geraet = true, recht = false))
        assertEquals(false, darf(ausAlbum = true, recht = false))
        assertEquals(true, darf(ausAlbum = true, ref = true))
        assertEquals(false, darf(ref = true))
        // Without the set of album folders (null) the delete is refused.
        assertEquals(false, darf(o = null))
        assertEquals(false, darf(album = "Urlaub"))
        assertEquals(true, darf())
    }
}
