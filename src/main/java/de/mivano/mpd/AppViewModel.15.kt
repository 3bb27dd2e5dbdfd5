package de.mivano.mpd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.api.TimelineItem
import de.mivano.mpd.data.LocalFolder
import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.vm_backing_up_n
import de.mivano.mpd.shared.res.vm_saved
import de.mivano.mpd.shared.res.vm_trashed_n
import de.mivano.mpd.state.moduleLockedText
import de.mivano.mpd.state.serverUnreachable
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class AppViewModel : ViewModel() {
    val plattform: Plattform
    private val settings: SettingsStore
    val api: MpdApi
    val timelineItems = SnapshotStateList<TimelineItem>()
    private var timelineCursor: String? = null
    private var timelineEnd = false
    private var timelineJob: Job? = null
    val localItems = mutableStateListOf<TimelineItem>()
    val timelineFeed = mutableStateListOf<TimelineItem>()
    var timelineFeedVersion by mutableStateOf(0)
        private set
    var durchlaufCount by mutableStateOf(0)
        internal set
    var localMediaAsked = false

    // Buckets hidden in the timeline folder picker (persisted in the settings)
    var timelineHiddenBuckets by mutableStateOf<Set<String>>(emptySet())
        private set
    var timelineFoldersOpen by mutableStateOf(false)
    // Folders found on the device, null until loaded
    var deviceFolderList by mutableStateOf<List<LocalFolder>?>(null)
    // Keys waiting to be moved to the trash
    var pendingTrash by mutableStateOf<List<String>>(emptyList())
    var pendingLocalEdit by mutableStateOf<Pair<String, ByteArray>?>(null)
    var localEditBusy by mutableStateOf(false)
        internal set
    val shareMax: Int
    var backupBuckets by mutableStateOf<Set<String>>(emptySet())
        private set
    private var timelineLoadedAt = 0L

    // Loads the timeline (seamlessly paging). [refresh] restarts from page 1.
    fun loadTimeline(refresh: Boolean = false) {
        if (refresh) {
            loadDurchlaufCount()
            // Cancelling first means the old job's finally block sees itself inactive and leaves
            // the spinner and load time alone, so it cannot reset state after the clear below.
            timelineJob?.cancel()
            timelineItems.clear()
            timelineCursor = null
            timelineEnd = false
            timelineError = null
        } else if (timelineJob?.isActive == true) return
        // Once the last page has arrived, non-refresh calls do nothing until a refresh resets this
        // flag.
        if (timelineEnd) return
        timelineJob = viewModelScope.launch {
            timelineLoading = true
            try {
                // Fetches every page in one job, 500 items per request, until the server returns
                // no next cursor.
                do {
                    val page = try {
                        api.timeline(baseUrl, timelineCursor, 500)
                    } catch (e: IOException) {
                        // One retry after a short pause
                        delay(1500)
                        // A second IOException here is not retried and falls through to the outer
                        // handler as an unreachable-server error.
                        api.timeline(baseUrl, timelineCursor, 500)
                    }
                    timelineItems.addAll(page.items)
                    timelineCursor = page.nextCursor
                    timelineEnd = page.nextCursor == null
                    // Rebuilt after each page so the feed grows while later pages are still
                    // loading.
                    rebuildTimelineFeed()
                } while (!timelineEnd)
                timelineError = null
            } catch (e: MpdHttpException) {
                // A 403 means the module is locked, and any other HTTP error shows the server's
                // detail text.
                timelineError = if (e.code == 403) moduleLockedText("Timeline") else e.detail
            } catch (e: IOException) {
                timelineError = serverUnreachable(e)
            } finally {
                // Only the currently-running job resets the spinner (ignore cancelled predecessors)
                if (isActive) {
                    timelineLoading = false
                    timelineLoadedAt = System.currentTimeMillis()
                }
            }
        }
    }

    // Reads the device folders off the main thread, then publishes them on the main thread
    fun loadDeviceFolderList() {
        viewModelScope.launch(Dispatchers.IO) {
            val found = plattform.localFolders()
            withContext(Dispatchers.Main) {
                deviceFolderList = found
            }
        }
    }

    // Flips a bucket's hidden state and persists it
    fun toggleTimelineBucket(bucket: String) {
        timelineHiddenBuckets = if (bucket in timelineHiddenBuckets) timelineHiddenBuckets - bucket
        else timelineHiddenBuckets + bucket
        settings.timelineHiddenBuckets = timelineHiddenBuckets  // persisted
        loadLocalMedia()
    }

    fun trashFinished(ok: Boolean, count: Int) {
        // Cleared whether or not the trash succeeded, but the status and reload happen only on
        // success.
        pendingTrash = emptyList()
        clearSelection()
        if (ok) {
            curateStatus = plural(Res.plurals.vm_trashed_n, count)
            loadLocalMedia()
        }
    }

    fun localEditFinished(ok: Boolean) {
        // Cleared on failure too, so a failed edit is not offered again.
        pendingLocalEdit = null
        if (ok) {
            curateStatus = t(Res.string.vm_saved)
            loadLocalMedia()
        }
    }

    fun sichereJetzt(keys: List<String>) {
        // Duplicates and blank keys are dropped; if nothing remains, no backup starts and the
        // selection is kept.
        val p = keys.distinct().filter { it.isNotBlank() }
        if (p.isEmpty()) return
        plattform.sichereJetzt(p)
        curateStatus = plural(Res.plurals.vm_backing_up_n, p.size)
        clearSelection()
    }

}
