/*
 * Draws a row for a plain filename that is always marked as present; tapping it reports the name
 * and then dismisses.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.Composable
import de.mivano.mpd.api.TourListEntry

internal class AddTourSecondItemContent(
    private val items: List<Any?>,
    private val onPicked: (String) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
            // Every item must be a String, or the cast throws.
            val f = items[index] as String
            TourRow(TourListEntry(f), true) { onPicked(f); onDismiss() }
        }
}
