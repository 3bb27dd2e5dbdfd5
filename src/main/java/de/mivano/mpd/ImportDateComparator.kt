package de.mivano.mpd

import de.mivano.mpd.api.TimelineItem

// Sortiert die Import-Auswahl nach Datum.
internal fun importDateComparator(): Comparator<TimelineItem> = compareBy { it.date }
