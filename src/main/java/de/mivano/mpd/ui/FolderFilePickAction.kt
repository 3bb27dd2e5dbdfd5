/*
 * A click handler that removes every entry with the picked file's name from files, then calls
 * onPick with that file.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.api.UnassignedFile

internal class FolderFilePickAction(
    private val files: MutableState<List<UnassignedFile>?>,
    private val f: UnassignedFile,
    private val onPick: (UnassignedFile) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Throws if files holds null.
        files.value = files.value!!.filterNot { it.file == f.file }
        onPick(f)
    }
}
