package de.mivano.mpd

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.api.Photo
import de.mivano.mpd.api.TimelineItem
import de.mivano.mpd.data.Regeln
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.vm_belongs_to_album_delete_there
import de.mivano.mpd.shared.res.vm_deleted
import de.mivano.mpd.shared.res.vm_device_only_backup_first
import de.mivano.mpd.shared.res.vm_shared_curator_only
import de.mivano.mpd.shared.res.vm_skipped_unsaved_n
import de.mivano.mpd.state.serverUnreachable
import java.io.IOException
import kotlinx.coroutines.launch

open class AppViewModel : ViewModel() {
    val api = MpdApi()

    /** Mehrfachauswahl in der Zeitleiste. */
    private val tlSelection = mutableStateListOf<TimelineItem>()

    /** Papierkorb-Status des Servers je Bereich, Antwort nachgereicht. */
    val recycleBySpace = mutableStateMapOf<String, Boolean>()

    /** Ist dieses Element gerade in der Auswahl? */
    fun isSelected(item: TimelineItem): Boolean = tlSelection.any { sameItem(it, item) }

    /** Auswahl umschalten. Lokale Stücke darf jeder wählen; ein Server-Bild nur dort,
     *  wo das Recht beitragen gilt. */
    fun toggleSelect(item: TimelineItem) {
        // Device-only items pass without a rights check; server items need contribute in their own
        // space.
        if (item.localUri == null && !canContribute(item.space)) {
            setCurateStatus(t(Res.string.vm_shared_curator_only)); return
        }
        // Matching uses sameItem rather than identity, so an equal item from a reloaded timeline
        // toggles the existing entry.
        val i = tlSelection.indexOfFirst { sameItem(it, item) }
        if (i >= 0) tlSelection.removeAt(i) else tlSelection.add(item)
    }

    fun clearSelection() { tlSelection.clear() }

    /** Importiert die ausgewählten Server-Bilder nach [targetAlbum] in [targetSpace];
     *  nur lokal vorhandene Stücke werden übersprungen und gezählt. */
    fun importSelectionTo(targetSpace: String, targetAlbum: String) {
        if (curateBusy) return
        // A stable sort, so items within one album keep their selection order.
        val sel = tlSelection.sortedBy { it.album }
        // Despite the name, this keeps the server items, those without a localUri; only these can
        // be imported.
        val lokale = sel.filter { it.localUri == null }
        // Counts the device-only items that will be skipped, for the status message.
        val geteilt = sel.size - lokale.size
        // With nothing importable, the selection is dropped so the user is not left holding items
        // that cannot be imported.
        if (lokale.isEmpty()) {
            setCurateStatus(t(Res.string.vm_device_only_backup_first))
            clearSelection(); return
        }
        if (geteilt > 0) {
            setCurateStatus(t(Res.string.vm_skipped_unsaved_n, geteilt))
        }
        curateBusy = true
        viewModelScope.launch {
            runImportSelection(lokale, this@AppViewModel, targetSpace, targetAlbum)
        }
    }

    /** Fragt je Bereich den Papierkorb-Status einmal und merkt ihn sich. */
    fun loadRecycleStatusForSpaces(spaces: Set<String>) {
        for (sp in spaces) {
            // Blank spaces are never asked. The map is only written on a non-null success, so a
            // failed or null answer leaves the space to be asked again on the next call.
            if (sp.isBlank() || sp in recycleBySpace) continue
            viewModelScope.launch {
                runCatching { api.recycleStatus(baseUrl, sp) }.onSuccess { r ->
                    if (r != null) recycleBySpace[sp] = r
                }
            }
        }
    }

    /** Darf dieses Timeline-Element gelöscht werden? Nur lokal vorhandene Stücke
     *  nie; Server-Bilder nach [Regeln.darfLoeschen]. */
    fun isDeletable(item: TimelineItem): Boolean {
        // Items present only on the device are never deletable from the timeline.
        if (item.localUri != null) return false
        return Regeln.darfLoeschen(
            istLokal = false,
            istReferenziert = item.referenced,
            albumModus = false,
            raum = item.space,
            album = item.album,
            beitragen = canContribute(item.space),
            albumOrdner = albumOrdner,
        )
    }

    // --- Zentraler Rechtebescheid ------------------------------------------
    // Die Rechte je Bereich kommen aus who.rights: { "shared": ["curate","see",...], ... }.
    // Ist keine Rechtetabelle da, gilt die Rückfallregel ([Regeln]); siehe hasRight.
    private val role: String
        get() = (state as? AppState.LoggedIn)?.who?.role ?: "viewer"
    private val isDemo: Boolean
        get() = (state as? AppState.LoggedIn)?.who?.isDemo() ?: false
    private val rights: Map<String, List<String>>
        get() = (state as? AppState.LoggedIn)?.who?.rights ?: emptyMap()

    /**
     * TRUE, wenn der Server dies in [space] erlaubt. Quelle ist who.rights; ist
     * die Tabelle leer, fällt die App auf [Regeln] zurück.
     */
    fun hasRight(space: String, recht: String): Boolean {
        val t = rights
        // An empty table means no rights block was delivered, so the app falls back to the
        // built-in rules instead of denying everything.
        if (t.isEmpty()) return fallbackRight(space, recht)
        // Once a table exists, a space missing from it grants nothing; the fallback is not
        // consulted.
        return recht in (t[space] ?: emptyList())
    }

    /** Rückfall, wenn kein rights-Block geliefert wurde. */
    private fun fallbackRight(raum: String, recht: String): Boolean = when (recht) {
        "contribute"  -> Regeln.darfBeitragen(role, isDemo, raum)
        "curate", "edit", "share", "contrib_link" -> Regeln.darfKuratieren(role, isDemo, raum)
        "see"         -> !isDemo || raum == "personal"
        else          -> false
    }

    /** Darf der angemeldete Nutzer diesen Bereich kuratieren? */
    fun canCurate(space: String): Boolean = hasRight(space, "curate")

    /** Darf der angemeldete Nutzer in diesen Bereich beitragen? */
    fun canContribute(space: String): Boolean = hasRight(space, "contribute")

    /** Darf der angemeldete Nutzer diesen Bereich teilen? */
    fun canShare(space: String): Boolean = hasRight(space, "share")

    /** Darf der angemeldete Nutzer auf die Beitragsseite verweisen? */
    fun canContribLink(space: String): Boolean = hasRight(space, "contrib_link")

    /** Die Kaskaden-Prüfung braucht die Ordnerliste; null = (noch) unbekannt. */
    private val albumOrdner: Set<Pair<String, String>>?
        get() = albums?.map { it.space to it.name }?.toSet()

    /** Darf der Nutzer in "shared" oder "personal" kuratieren? */
    val mayCurateAnywhere: Boolean get() = canCurate("shared") || canCurate("personal")

    /** Darf genau dieses Einzelfoto gelöscht werden? (Kaskaden-Prüfung;
     *  [fromAlbum] = aus einem Album heraus) */
    fun isDeletable(p: Photo, fromAlbum: Boolean = false): Boolean = Regeln.darfLoeschen(
        istLokal = p.isLocal(),
        istReferenziert = p.referenced,
        albumModus = fromAlbum,
        raum = p.space,
        album = p.album,
        beitragen = canContribute(p.space),
        albumOrdner = albumOrdner,
    )

    /** Ein einzelnes Foto löschen. Lokales wandert sofort in den Gerätepapierkorb,
     *  ohne Server; sonst löscht der Server (bei [fromAlbum] aus dem Album heraus). */
    fun deleteSinglePhoto(p: Photo, fromAlbum: Boolean = false, onDone: () -> Unit) {
        if (!isDeletable(p, fromAlbum)) {
            setCurateStatus(t(Res.string.vm_belongs_to_album_delete_there)); return
        }
        if (p.isLocal()) {
            // Local photos go to the device trash without a server call, and onDone runs at once.
            setPendingTrash(listOf(p.originalUrl))
            onDone()
            return
        }
        viewModelScope.launch {
            try {
                api.deleteFile(baseUrl, p.space, p.album, p.file, fromAlbum)
                setCurateStatus(t(Res.string.vm_deleted))
                // onDone runs only after the server confirms; the timeline is then reloaded and an
                // open album is reopened to show the removal.
                onDone(); loadTimeline(true)
                openAlbum?.summary?.let { openAlbum(it) }
            } catch (e: MpdHttpException) {
                setCurateStatus(explain(e)); rechteNachladenNach(e)
            } catch (e: IOException) { setCurateStatus(serverUnreachable()) }
        }
    }

}
