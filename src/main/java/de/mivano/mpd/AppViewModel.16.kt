package de.mivano.mpd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.Photo
import de.mivano.mpd.api.TimelineItem
import de.mivano.mpd.data.Regeln
import de.mivano.mpd.data.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@Suppress("MemberVisibilityCanBePrivate", "FunctionName")
open class AppViewModel(private val settings: SettingsStore) : ViewModel() {

    // ---- Timeline ----

    private val timelineItems = mutableStateListOf<TimelineItem>()
    private var timelineLoadedAt: Long = 0
    /** Geräte-Fotos aus dem lokalen Scan. */
    private val localItems = mutableStateListOf<TimelineItem>()

    /** Alle derzeit gesicherten Geräte-Keys (Sicherungs-Protokoll). */
    private var backupLedger: Set<String> = emptySet()

    private var localMediaJob: Job? = null

    /**
     * Sicherungsordner-Whitelist (Album-Keys, "space/album").
     * Beobachtbarer State, damit der Sicherungs-Dialog bei einer
     * Änderung neu rendert.
     */
    private val backupBucketsState = mutableStateOf<Set<String>>(emptySet())
    var backupBuckets: Set<String>
        get() = backupBucketsState.value
        internal set(value) {
            backupBucketsState.value = value
        }

    var backupDialogOpen by mutableStateOf(false)

    open fun zeigePapierkorb() {}

    /** Fotos des Geräts, die noch NICHT gesichert sind (Preflight). */
    fun getUngesichert(): List<String> {
        val sicher = backupBuckets
        // Device items in the feed are the ones not yet on the server. Only those in whitelisted
        // albums count.
        return timelineFeed
            .filter { it.localUri != null && it.localKey.isNotBlank() && it.album in sicher }
            .map { it.localKey }
    }

    /**
     * Nach einem Sicherungslauf Timeline und Geräte-Fotos nachladen,
     * aber nur wenn der letzte Lauf neuer ist als der letzte Timeline-Load.
     */
    fun refreshAfterBackup() {
        if (timelineItems.isEmpty()) return
        // Nothing is reloaded unless a backup ran after the last timeline load. An empty timeline
        // is never loaded here.
        if (settings.backupLastRun <= timelineLoadedAt) return
        loadTimeline(refresh = true)
        loadLocalMedia()
    }

    fun loadLocalMedia() {
        // Cancelling the previous scan keeps an older, slower scan from overwriting newer results.
        localMediaJob?.cancel()
        localMediaJob = viewModelScope.launch(Dispatchers.IO) {
            val hidden = timelineHiddenBuckets   // mutableStateOf lesen ist thread-sicher
            val scanned = plattform.scanLocalMedia(hidden)
            val keys = plattform.ledgerKeys()
            // The state lists and the ledger are changed only on the main thread.
            withContext(Dispatchers.Main) {
                backupLedger = keys
                localItems.clear(); localItems.addAll(scanned)
                rebuildTimelineFeed()
            }
        }
    }

    /**
     * Mischt Server-Timeline und nur auf dem Gerät liegende Fotos zum Feed.
     * Ob ein Geräte-Foto schon auf dem Server liegt, entscheidet
     * Regeln.nurAufDemGeraet.
     */
    private val timelineFeed = mutableStateListOf<TimelineItem>()
    private val gesichertAufGeraetState = mutableStateOf<List<TimelineItem>>(emptyList())

    /** Bereits gesicherte Geräte-Fotos (für Speicher freigeben). */
    var gesichertAufGeraet: List<TimelineItem>
        get() = gesichertAufGeraetState.value
        private set(value) { gesichertAufGeraetState.value = value }

    fun rebuildTimelineFeed() {
        val serverSchluessel = HashSet<String>(timelineItems.size * 2)
        // Zeitstempel-Präfixe der Server-Dateinamen (erste 19 Zeichen).
        val serverStempel = HashSet<String>(timelineItems.size * 2)
        for (item in timelineItems) {
            serverSchluessel.add(Regeln.nameTagSchluessel(item.file, item.date))
            // Server files with names shorter than 19 characters add no timestamp prefix.
            if (item.file.length >= 19) serverStempel.add(item.file.take(19))
        }
        val gesichert = Regeln.nurAufDemGeraet(
            localItems.toList(), backupLedger, serverStempel, serverSchluessel,
            { it.localKey }, { it.file },
            { it.date.take(10) }
        )
        timelineFeed.clear()
        // With no device-only photos, the server order is kept without sorting.
        if (gesichert.isEmpty()) timelineFeed.addAll(timelineItems)
        else timelineFeed.addAll(
            (timelineItems + gesichert).sortedByDescending { it.date }
        )
        // Gesicherte Geräte-Fotos = Geräte-Bestand minus NUR-Gerät-Fotos
        // (identisch zur Feed-Entscheidung).
        val nurGeraet = gesichert.mapTo(HashSet()) { it.localKey }
        // This uses the same device-only set as the feed, so every local photo is either in the
        // feed or here, never both.
        gesichertAufGeraet = localItems.filter { it.localKey !in nurGeraet }
        timelineFeedVersion++
    }

    /** Größe aller gesicherten Geräte-Fotos in Bytes. */
    fun getGesichertBytes(): Long = gesichertAufGeraet.sumOf { it.size }

    /** Gesicherte Geräte-Fotos zum Löschen vormerken. */
    fun speicherFreigeben() {
        val uris = gesichertAufGeraet.mapNotNull { it.localUri }
        // With nothing to free, any pending trash request stays as it was.
        if (uris.isEmpty()) return
        pendingTrash = uris
    }

    /** Öffnet ein Video (Server-URL oder lokale URI). */
    fun openVideoUrl(url: String) { videoUrl = url }

    /** Sammlung + Start-Index des in der Timeline geöffneten Lightboxes. */
    var timelineLightbox by mutableStateOf<Pair<List<Photo>, Int>?>(null)
        internal set

    /** Schließt den Timeline-Lightbox. */
    fun closeTimelineLightbox() { timelineLightbox = null }

    private fun toPhoto(item: TimelineItem): Photo {
        // Geräte-Foto: ohne Space, zeigt direkt die lokale URI.
        if (item.localUri != null) {
            // A device photo has no space, and all four URLs point to the same local URI.
            return Photo(item.file, "", item.album, item.localUri, item.localUri,
                item.localUri, item.localUri, item.resolution, false,
                true)
        }
        return Photo(
            key = item.file,
            server = item.space,
            album = item.album,
            thumbUrl = baseUrl + (item.thumbnails?.m ?: MpdApi.thumbnailPath(item.space, item.album, item.file, "m")),
            previewUrl = baseUrl + (item.thumbnails?.xl ?: MpdApi.thumbnailPath(item.space, item.album, item.file, "xl")),
            fullUrl = baseUrl + (item.thumbnails?.full?.takeIf { it.isNotBlank() } ?: MpdApi.thumbnailPath(item.space, item.album, item.file, "full")),
            originalUrl = baseUrl + (item.original ?: MpdApi.originalPath(item.space, item.album, item.file)),
            item.resolution,
            item.referenced,
            editableFormat = item.editableFormat
        )
    }

    fun openFromTimeline(item: TimelineItem) {
        if (item.type == "video") {
            // Geräte-Video direkt über seine lokale Uri.
            if (item.localUri != null) {
                openVideoUrl(item.localUri)
                return
            }
            // Server-Video: URL über den URL-Builder aufbauen.
            val base = baseUrl.toHttpUrlOrNull() ?: return
            openVideoUrl(
                base.newBuilder()
                    .addPathSegment("api").addPathSegment("video")
                    .addPathSegment(item.space).addPathSegment(item.album)
                    .addPathSegment(item.file)
                    .build().toString()
            )
        } else {
            val fotos = timelineFeed.filter { it.type == "photo" }   // Feed-Reihenfolge = Wisch-Folge
            // The index counts within the photo-only list, not the whole feed, since videos are
            // skipped in the lightbox.
            val index = fotos.indexOfFirst {
                it.space == item.space && it.album == item.album && it.file == item.file
            }
            // An item not found leaves the lightbox unchanged.
            if (index >= 0) timelineLightbox = fotos.map { toPhoto(it) } to index
        }
    }

    /** Zeitpunkt der letzten Bearbeitung je Datei. */
    val editVersions = mutableStateMapOf<String, Long>()

    fun bumpEditVersion(file: String) {
        // The current time serves as the version, so each edit yields a new value.
        editVersions[file] = System.currentTimeMillis()
    }

    /** Verschiebt ein Element des offenen Albums vor bzw. hinter das Ziel-Element. */
    fun moveElement(id: String, targetId: String, before: Boolean) {
        if (id == targetId) return
        val vorher = openAlbum ?: return

        // Neue Reihenfolge oder null, wenn id oder targetId fehlt.
        fun <T> List<T>.moved(idOf: (T) -> String): List<T>? {
            val von = indexOfFirst { idOf(it) == id }
            val kandidat = indexOfFirst { idOf(it) == targetId }
            if (von < 0 || kandidat < 0) return null
            val neu = toMutableList()
            val stueck = neu.removeAt(von)
            val eins = if (before) kandidat else kandidat + 1
            // After removing the moved element, every index behind it shifts down by one. Example:
            // [a,b,c,d,e], moving b after d gives von=1, eins=4, desto=3, so the result is
            // [a,c,d,b,e].
            val desto = if (von < eins) eins - 1 else eins
            neu.add(desto.coerceIn(0, neu.size), stueck)
            return neu
        }

        val typed = vorher.elements.moved { it.id }
            ?: return
        // Raw elements are matched by src, then file, then id. If either id is missing here, the
        // move is abandoned even when the typed list matched.
        val raw = vorher.rawElements.moved { el ->
            ((el["src"] as? JsonPrimitive)?.contentOrNull
                ?: (el["file"] as? JsonPrimitive)?.contentOrNull
                ?: (el["id"] as? JsonPrimitive)?.contentOrNull
                ?: "")
        } ?: return
        // This runs only after both lists were reordered, so an unchanged order leaves no undo
        // entry and triggers no save.
        if (typed == vorher.elements) return   // Reihenfolge unverändert
        val (photos, index) = buildPhotos(typed)
        openAlbum = vorher.copy(
            elements = typed, rawElements = raw, photos = photos, photoIndexById = index
        )
        // The undo entry holds the state from before the move.
        merkeUndo(vorher)
        saveState = SaveState.Unsaved
        scheduleAutoSave()
    }
}
