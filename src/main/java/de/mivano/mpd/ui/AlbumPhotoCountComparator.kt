/*
 * Sorts album summaries by photo count, largest first.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.api.AlbumStatSummary
import kotlin.comparisons.compareValues

class AlbumPhotoCountComparator : Comparator<AlbumStatSummary> {
    /**
     * Arguments are swapped, so counts 5 versus 3 compare negative and 5 sorts first.
     */
    override fun compare(a: AlbumStatSummary, b: AlbumStatSummary) =
        compareValues(b.photoCount, a.photoCount)
}
