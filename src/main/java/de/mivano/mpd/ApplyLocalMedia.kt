package de.mivano.mpd

import de.mivano.mpd.api.TimelineItem

/**
 * Lokale Bilder anwenden und die Zeitleiste neu berechnen. [localItems] wird
 * durch [found] ersetzt, [ledger] wird als [backupLedger] übernommen.
 */
fun AppViewModel.applyLocalMedia(found: List<TimelineItem>, ledger: Set<String>) {
    localItems.clear()
    localItems.addAll(found)
    backupLedger = ledger
    // This runs last so the rebuilt feed sees both the new items and the new ledger.
    rebuildTimelineFeed()
}
