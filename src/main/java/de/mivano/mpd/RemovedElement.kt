package de.mivano.mpd

import de.mivano.mpd.api.PdxElement
import kotlinx.serialization.json.JsonObject

/** Zuletzt entferntes Element mit seinen Positionen in der typisierten und der Roh-Liste, für undoRemove. */
data class RemovedElement(val typed: PdxElement, val raw: JsonObject, val typedIndex: Int, val rawIndex: Int)
