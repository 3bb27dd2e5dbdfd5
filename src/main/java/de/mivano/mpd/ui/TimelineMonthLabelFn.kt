/*
 * Exposes monthLabel as a function object by delegating invoke to its reference.
 */
package de.mivano.mpd.ui

internal object TimelineMonthLabelFn : (String) -> String by ::monthLabel
