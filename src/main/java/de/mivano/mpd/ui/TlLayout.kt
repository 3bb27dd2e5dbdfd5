package de.mivano.mpd.ui

import de.mivano.mpd.api.TimelineItem

// Ergebnis des Layouts: Gruppen aus (Label, Items) sowie die Index-Labels und Index-Items.
internal class TlLayout(
    val groups: List<Pair<String, List<TimelineItem>>>,
    val indexLabels: List<String>,
    val indexItems: List<TimelineItem>,
)
