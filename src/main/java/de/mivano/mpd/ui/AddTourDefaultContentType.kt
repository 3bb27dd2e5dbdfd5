/*
 * Content-type function that ignores its item and always returns null.
 */
package de.mivano.mpd.ui

private object AddTourDefaultContentType : (Any?) -> Nothing? by { null }
