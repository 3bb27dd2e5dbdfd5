/*
 * Checks that the stored appLanguage decides the texts that Texte and the compose resources
 * return. texte() stores a language and builds a DesktopSystemDienste to apply it as at program
 * start. It then reads a formatted string, two plural forms and a string array. After each test
 * the language is cleared and the default locale saved at construction is restored, so other tests
 * run with their usual locale.
 */
package de.mivano.mpd.state

import de.mivano.mpd.data.DesktopAblage
import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.common_copied_x
import de.mivano.mpd.shared.res.stats_weekday_labels
import de.mivano.mpd.shared.res.timeline_years_ago
import de.mivano.mpd.ui.DesktopSystemDienste
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getStringArray
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.Locale

class TexteTest {
    private val settings = SettingsStore(DesktopAblage("de/mivano/mpd/test-texte"))
    /**
     * Captured when the test instance is created, before any language has been applied.
     */
    private val vorher = Locale.getDefault()

    @AfterEach
    fun zuruecksetzen() { settings.appLanguage = null; Locale.setDefault(vorher) }

    /** The stored language applies at start (a new DesktopSystemDienste), then Texte and Res read that language. */
    private fun texte(sprache: String): List<Any> {
        settings.appLanguage = sprache
        // The instance itself is not used; building it is what applies the stored language.
        DesktopSystemDienste(settings)
        return listOf(
            Texte.t(Res.string.common_copied_x, "Link"),
            Texte.plural(Res.plurals.timeline_years_ago, 1),
            Texte.plural(Res.plurals.timeline_years_ago, 5),
            runBlocking { getStringArray(Res.array.stats_weekday_labels) },
        )
    }

    @Test
    fun `texts follow the stored language, German and English`() {
        assertEquals(
            listOf("Link in die Zwischenablage kopiert.", "vor 1 Jahr", "vor 5 Jahren",
                listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")),
            texte("de"),
        )
        assertEquals(
            listOf("Link copied to the clipboard.", "1 year ago", "5 years ago",
                listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")),
            texte("en"),
        )
    }
}
