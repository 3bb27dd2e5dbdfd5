package de.mivano.mpd.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/** Zeitstempel schlank formatieren: lokal, ohne Millisekunden, für Dateinamen. */
object Stempel {

    /**
     * Uses the device's default zone, so the same ms value gives different text on devices set to
     * different zones.
     */
    private fun lokal(ms: Long): LocalDateTime =
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDateTime()

    /** Lokale Zeit als "JJJJ-MM-TT'T'hh:mm:ss" – sortierbar, ohne Zeitzone. */
    fun iso(ms: Long): String {
        val t = lokal(ms)
        // Zero padding keeps every field at a fixed width, so text order equals time order and
        // vonIso can cut at fixed positions 10 and 11..19.
        return "%04d-%02d-%02dT%02d:%02d:%02d".format(
            t.year,
            t.monthValue,
            t.dayOfMonth,
            t.hour,
            t.minute,
            t.second,
        )
    }

    /** "JJJJ-MM-TT_hh-mm-ss" – dateinamenfreundlich (kein ':' ). */
    fun datei(ms: Long): String = vonIso(iso(ms))

    /** Aus "…Thh:mm:ss" → "…_hh-mm-ss"; kürzere Texte bleiben unverändert. */
    fun vonIso(iso: String): String =
        if (iso.length < 19) iso else iso.substring(0, 10) + "_" + iso.substring(11, 19).replace(':', '-')

    /** Die ersten vier Zeichen – bei einem Stempel das Jahr. */
    fun jahr(stempel: String): String = stempel.take(4)
}
