package de.mivano.mpd.state

import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString

/**
 * Statische Übersetzungs-Helfer für Code außerhalb von @Composable-Kontexten.
 * Die Texte werden synchron per `runBlocking` gelesen; schlägt das fehl, wird
 * der Ressourcen-Schlüssel mit vorangestelltem `#` zurückgegeben.
 */
object Texte {
    @Suppress("TooGenericExceptionCaught")
    fun t(res: StringResource, vararg args: Any?): String = try {
        runBlocking {
            // Nulls are passed on as the text "null", because the format arguments are non-null.
            if (args.isEmpty()) getString(res)
            else getString(res, *args.map { it ?: "null" }.toTypedArray())
        }
    } catch (@Suppress("SwallowedException") e: Throwable) {
        "#${res.key}"
    }

    /**
     * Ohne weitere Argumente wird [n] selbst als Format-Argument verwendet.
     */
    @Suppress("TooGenericExceptionCaught")
    fun plural(res: PluralStringResource, n: Int, vararg args: Any?): String = try {
        // Blocks the calling thread until the text is loaded. Any failure yields "#key×n", e.g.
        // "#key×3" for n = 3.
        runBlocking {
            // Example: plural(res, 3) fills the placeholder with 3.
            val formatArgs = if (args.isEmpty()) arrayOf<Any>(n) else args.map { it ?: "null" }.toTypedArray()
            getPluralString(res, n, *formatArgs)
        }
    } catch (@Suppress("SwallowedException") e: Throwable) {
        "#${res.key}×$n"
    }
}
