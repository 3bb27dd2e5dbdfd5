/*
 * Checks that SettingsStore persists through DesktopAblage on a Preferences node that is removed
 * before each test. A restart is simulated by building a second store on the same node. The tests
 * cover the session and bearer token surviving, clearSession dropping both while baseUrl stays, an
 * expired bearer being withheld, and link tokens kept per kind and hash.
 */
package de.mivano.mpd.data

import java.util.prefs.Preferences
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class SettingsStoreTest {
    private val node = "de/mivano/mpd/test-settings"

    @BeforeEach
    fun leeren() = Preferences.userRoot().node(node).removeNode()

    @Test
    fun `session and server stay stored across a restart, logout clears both credentials`() {
        val s = SettingsStore(DesktopAblage(node))
        s.baseUrl = "https://127.0.0.1:8443"
        s.saveSession("cookie", 42L)
        // Expiry one minute ahead, so the token still counts as valid when read back.
        s.saveBearer("token", System.currentTimeMillis() + 60_000)

        val nachStart = SettingsStore(DesktopAblage(node))
        assertEquals("https://127.0.0.1:8443", nachStart.baseUrl)
        assertEquals("cookie" to 42L, nachStart.session())
        assertEquals("token", nachStart.bearerToken())

        nachStart.clearSession()
        assertNull(nachStart.session())
        assertNull(nachStart.bearerToken())
        assertEquals("https://127.0.0.1:8443", nachStart.baseUrl)
    }

    @Test
    fun `an expired bearer token is not handed out`() {
        val s = SettingsStore(DesktopAblage(node))
        // One millisecond in the past is already enough for bearerToken to return null.
        s.saveBearer("alt", System.currentTimeMillis() - 1)
        assertNull(s.bearerToken())
    }

    @Test
    fun `link tokens are kept by hash and pruned to the living ones`() {
        val s = SettingsStore(DesktopAblage(node))
        s.rememberToken(SettingsStore.LinkArt.SHARE, "h1", "t1")
        s.rememberToken(SettingsStore.LinkArt.SHARE, "h2", "t2")
        s.rememberToken(SettingsStore.LinkArt.CONTRIB, "h1", "c1")
        // Pruning SHARE down to "h2" drops the SHARE token of h1 but leaves the CONTRIB token
        // under the same hash, because each kind is kept apart.
        s.pruneTokens(SettingsStore.LinkArt.SHARE, listOf("h2"))
        assertNull(s.tokenFor(SettingsStore.LinkArt.SHARE, "h1"))
        assertEquals("t2", s.tokenFor(SettingsStore.LinkArt.SHARE, "h2"))
        assertEquals("c1", s.tokenFor(SettingsStore.LinkArt.CONTRIB, "h1"))
    }
}
