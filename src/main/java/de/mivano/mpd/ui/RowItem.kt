/*
 * Bundles a PdxElement with a Float width; data-class equality compares both fields.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.api.PdxElement

internal data class RowItem(val elem: PdxElement, val widthDp: Float)
