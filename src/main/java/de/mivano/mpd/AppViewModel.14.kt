package de.mivano.mpd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.PdxElement
import de.mivano.mpd.api.Photo
import de.mivano.mpd.api.TimelineItem
import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.ui.moduleFree

open class AppViewModel(
    private val settings: SettingsStore,
    private val api: MpdApi,
) : ViewModel() {

    private var pendingSpace: String? = null

    internal val missingModules = mutableStateListOf<String>()

    // Fills in missing thumbnails and resolutions of the open album from a fresh fetch.
    private suspend fun refreshEnrichment() {
        val album = openAlbum ?: return
        val needs = album.elements.any {
            (it.type == "photo" || it.type == "video") &&
                it.error == null &&
                (it.thumbnails == null || it.resolution == null)
        }
        if (!needs) return

        // A failed fetch is dropped silently and the album stays as it was.
        val fresh = runCatching {
            api.album(baseUrl, album.summary.space, album.summary.name)
        }.getOrNull()?.content?.elements?.associateBy { it.id } ?: return

        // The fetch suspends, so the open album may have changed meanwhile; results are applied
        // only if the same album is still open.
        val current = openAlbum ?: return
        if (current.summary != album.summary) return

        val merged = current.elements.map { el ->
            val f = fresh[el.id] ?: return@map el
            el.copy(
                resolution = f.resolution ?: el.resolution,
                blurhash = f.blurhash ?: el.blurhash,
                thumbnails = f.thumbnails ?: el.thumbnails,
                original = f.original ?: el.original,
                editableFormat = f.editableFormat,
                error = f.error,
            )
        }
        // Nothing new arrived, so state is left untouched to avoid a needless update.
        if (merged == current.elements) return

        val (photos, byId) = buildPhotos(merged)
        openAlbum = current.copy(
            elements = merged,
            photos = photos,
            photoIndexById = byId,
        )
    }

    private fun buildPhotos(
        elements: List<PdxElement>,
        albumName: String? = null,
        showLocked: Boolean = openAlbum?.showLocked ?: true,
    ): Pair<List<Photo>, Map<String, Int>> {
        val nameFallback = albumName ?: openAlbum?.summary?.name ?: ""
        val space = openAlbum?.summary?.space
        // A photo is shown only with thumbnails, an original and no error; locked ones only when
        // showLocked is set.
        val hits = elements.filter {
            it.type == "photo" && it.thumbnails != null && it.error == null && it.original != null &&
                (showLocked || !it.locked)
        }
        val photos = hits.map {
            val t = it.thumbnails!!
            Photo(
                fileId = it.file ?: "",
                space = space ?: pendingSpace ?: "",
                album = it.sourceAlbum ?: nameFallback,
                thumb = baseUrl + t.m,
                xl = baseUrl + t.xl,
                full = if (t.full.isNotBlank()) baseUrl + t.full else null,
                download = baseUrl + it.original!!,
                resolution = it.resolution,
                editableFormat = it.editableFormat,
            )
        }
        // Indexes point into photos, not elements: for [video a, photo b, photo c] this gives {b:
        // 0, c: 1}.
        val byId = hits.withIndex().associate { (i, e) -> e.id to i }
        return photos to byId
    }

    /** Album neu laden. */
    fun reloadAlbum() {
        val s = openAlbum?.summary ?: return
        openAlbum(s)
    }

    // Home tab (persisted).
    var homeTab by mutableStateOf(0)
        private set
    fun switchHomeTab(tab: Int) { homeTab = tab; settings.setHomeTab(tab) }

    // Module gating for the UI: without user info from a login every module is open.
    var lockedModuleInfo by mutableStateOf<String?>(null)

    fun moduleAllowed(key: String): Boolean {
        // Without a logged-in user every module is allowed.
        val who = (state as? AppState.LoggedIn)?.who ?: return true
        return moduleFree(key, who.modules, missingModules)
    }

    fun tryOpenModule(key: String, open: () -> Unit) {
        if (moduleAllowed(key)) open() else lockedModuleInfo = key
    }

    // Timeline state.
    val timelineItems = mutableStateListOf<TimelineItem>()
    var timelineLoading by mutableStateOf(false); private set
    var timelineError by mutableStateOf<String?>(null); private set

}
