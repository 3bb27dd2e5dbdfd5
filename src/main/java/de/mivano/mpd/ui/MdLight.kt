package de.mivano.mpd.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

// Token-Regex für minimales Markdown: **fett** und *kursiv*
// \n im Bereich ausgeschlossen damit * nicht über Zeilenumbrüche matcht
private val MD_TOKEN = Regex("\\*\\*[^*]+\\*\\*|\\*[^*\\n]+\\*")

/**
 * Parst den String [src] und gibt ihn als [AnnotatedString] zurück,
 * wobei **fett** und *kursiv* markiert werden. Alle anderen Zeichen bleiben unverändert.
 */
fun mdLight(src: String): AnnotatedString = buildAnnotatedString {
    var last = 0
    MD_TOKEN.findAll(src).forEach { m ->
        append(src.substring(last, m.range.first))
        val token = m.value
        // Only the bold alternative can start with "**", because italic content excludes '*'.
        if (token.startsWith("**")) {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                append(token.substring(2, token.length - 2))
            }
        } else {
            withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                append(token.substring(1, token.length - 1))
            }
        }
        // range.last is inclusive: in "a *b* c" the match is 2..4, so last becomes 5.
        last = m.range.last + 1
    }
    // Appends the text after the last token, or all of src when nothing matched.
    append(src.substring(last))
}
