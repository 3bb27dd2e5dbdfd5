// Stand-in for e-mail delivery of the replacement server (StubServer.kt): share links are not sent by
// SMTP; each mail is written as an .eml file into the outbox folder of the data folder.
package de.mivano.mpd.stub

import java.io.File
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class MailOutbox(private val dir: File) {
    fun write(from: String, to: String, toName: String?, title: String, link: String, message: String?): File {
        dir.mkdirs()
        val f = File(dir, "${System.currentTimeMillis()}-${to.replace(Regex("[^A-Za-z0-9@._-]"), "_")}.eml")
        f.writeText(buildString {
            append("Date: ${ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME)}\r\n")
            append("From: $from <noreply@localhost>\r\nTo: ${toName?.let { "$it <$to>" } ?: to}\r\n")
            append("Subject: $from shares \"$title\" with you\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n")
            append("${toName?.let { "Hello $it,\r\n\r\n" } ?: ""}$from shares the album \"$title\" with you:\r\n$link\r\n")
            message?.let { append("\r\n$it\r\n") }
        })
        return f
    }
}
