/*
 * Lists the selectable themes, each pairing a string resource for its label with an icon string,
 * and maps a stored name back to an entry.
 */
package de.mivano.mpd.ui.theme

import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.theme_dark
import de.mivano.mpd.shared.res.theme_filmstrip
import de.mivano.mpd.shared.res.theme_honeycomb
import de.mivano.mpd.shared.res.theme_kachel
import de.mivano.mpd.shared.res.theme_light
import de.mivano.mpd.shared.res.theme_nordic
import de.mivano.mpd.shared.res.theme_sepia
import de.mivano.mpd.shared.res.theme_stack
import de.mivano.mpd.shared.res.theme_sunset
import org.jetbrains.compose.resources.StringResource

/** Die 9 wählbaren Themes. */
enum class MpdThemeId(val labelRes: StringResource, val icon: String) {
    /**
     * The declaration order here is the order of entries, which fromName searches.
     */
    KACHEL(Res.string.theme_kachel, "▦"),
    DARK(Res.string.theme_dark, "🌙"),
    LIGHT(Res.string.theme_light, "☀️"),
    SEPIA(Res.string.theme_sepia, "📖"),
    NORDIC(Res.string.theme_nordic, "❄️"),
    SUNSET(Res.string.theme_sunset, "🌅"),
    STACK(Res.string.theme_stack, "🗂️"),
    HONEYCOMB(Res.string.theme_honeycomb, "⬡"),
    FILMSTRIP(Res.string.theme_filmstrip, "🎞️");

    companion object {
        val DEFAULT = KACHEL
        /**
         * Compares against the exact constant name, case-sensitively; null or any unknown name
         * falls through to DEFAULT, so the result is never null.
         */
        fun fromName(name: String?): MpdThemeId =
            entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
