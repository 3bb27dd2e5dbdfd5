/*
 * A zero-argument click handler that calls onPick with the folder fixed at construction.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.api.FolderCandidate

class FolderPickClick(
    private val onPick: (FolderCandidate) -> Unit,
    private val folder: FolderCandidate,
) : () -> Unit {
    override fun invoke() = onPick(folder)
}
