/*
 * Key function that maps any item to null, whatever its value.
 */
package de.mivano.mpd.ui

private object AddTourDefaultItemKey : (Any?) -> Nothing? by { null }
