package de.mivano.mpd.data

/**
 * Reine Entscheidungs-Regeln für Freigabe, Ordner und Backup, ohne
 * Server-Zugriff.
 */
object Regeln {
    /** Darf im Raum kuratieren: im geteilten Raum nur Admins, im persönlichen alle außer Zuschauern; im Demo-Modus nie. */
    fun darfKuratieren(role: String, istDemo: Boolean, space: String): Boolean = when {
        // Demo mode overrides every role. An unknown space always gives false.
        istDemo -> false
        space == "shared" -> role == "admin"
        space == "personal" -> role != "viewer"
        else -> false
    }

    /** Darf in den Raum beitragen: im geteilten Raum Admin/Editor, im persönlichen alle außer Zuschauern; im Demo-Modus nie. */
    fun darfBeitragen(role: String, istDemo: Boolean, space: String): Boolean = when {
        istDemo -> false
        space == "shared" -> role == "admin" || role == "editor"
        space == "personal" -> role != "viewer"
        else -> false
    }

    /**
     * Darf genau diese Zeile gelöscht werden?
     *
     * - Reine Geräte-Kopie: immer.
     * - Ohne Beitragsrecht: nie.
     * - Aus einem Album geteilt: ja.
     * - Referenziert: nein.
     * - Sonst nur, wenn die Album-Ordner bekannt sind und (space, album)
     *   nicht darunter ist.
     */
    fun darfLoeschen(
        nurAufGeraet: Boolean,
        referenziert: Boolean,
        ausAlbum: Boolean,
        space: String,
        album: String,
        darfBeitragen: Boolean,
        albumOrdner: Set<Pair<String, String>>?,
    ): Boolean {
        // The order of checks matters. A device-only copy may be deleted even without the
        // contribute right, and an album-shared row is deletable even when it is referenced.
        if (nurAufGeraet) return true
        if (!darfBeitragen) return false
        if (ausAlbum) return true
        if (referenziert) return false
        // Ohne bekannte Album-Ordner kein Löschen anbieten.
        if (albumOrdner == null) return false
        // Example: with folders {("shared", "Urlaub")}, a row in space "shared", album "Urlaub"
        // gives false.
        return (space to album) !in albumOrdner
    }

    /**
     * Lokale Einträge, die weder im Ledger stehen noch über Stempel oder
     * Name-Tag auf dem Server bekannt sind.
     */
    fun <T> nurAufDemGeraet(
        lokal: List<T>,
        ledger: Set<String>,
        serverStempel: Set<String>,
        serverNameTag: Set<String>,
        ledgerSchluessel: (T) -> String,
        stempel: (T) -> String,
        nameTag: (T) -> String,
    ): List<T> = lokal.filter { e ->
        ledgerSchluessel(e) !in ledger &&
            stempel(e) !in serverStempel &&
            nameTag(e) !in serverNameTag
    }

    /**
     * Ersatzschlüssel aus kleingeschriebenem Dateinamen und den ersten
     * zehn Zeichen des Datums (Tag).
     */
    fun nameTagSchluessel(dateiname: String, datum: String): String =
        "${dateiname.lowercase()}|${datum.take(10)}"
}
