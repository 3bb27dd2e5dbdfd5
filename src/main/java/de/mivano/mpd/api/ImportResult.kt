/*
 * Plain import outcome, not serializable, whose flags default to false and names to null.
 */
package de.mivano.mpd.api

data class ImportResult(
    val duplicate: Boolean = false,
    val renamedFrom: String? = null,
    val filename: String? = null,
    val adopted: Boolean = false,
)
