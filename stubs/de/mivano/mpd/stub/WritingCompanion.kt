// Stand-in for the writing companion of the replacement server (StubServer.kt). The real one asks a
// language model (companion_provider in the app settings); here the suggestions are made from the text
// it is given alone: the text tidied (spaces, sentence starts, end mark), and its first sentence as a
// short version. Switched off when companion_provider is "none" (then 503, as when not configured).
package de.mivano.mpd.stub

class WritingCompanion {
    fun enabled(settings: Obj) = settings["companion_provider"] != "none"

    fun suggest(settings: Obj, text: String): List<String> {
        if (!enabled(settings)) fail(503, "The writing companion is not set up", "companion_disabled")
        if (text.length > 8000) fail(413, "The text is too long for the companion", "text_too_long")
        if (text.isBlank()) fail(422, "There is no text to work on", "invalid_body")
        val sentences = Regex("(?<=[.!?])\\s+").split(text.trim().replace(Regex("[ \\t]+"), " "))
            .map { s -> s.trim().replaceFirstChar { it.uppercaseChar() } }.filter { it.isNotEmpty() }
        val tidy = sentences.joinToString(" ").let { if (it.last() in ".!?…\"") it else "$it." }
        return listOf(tidy, sentences.first().let { if (it.last() in ".!?…") it else "$it." }).distinct()
    }
}
