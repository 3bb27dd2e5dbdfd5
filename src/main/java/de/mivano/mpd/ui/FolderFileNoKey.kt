/*
 * A key function that returns null for every item it is given.
 */
package de.mivano.mpd.ui

private val FolderFileNoKey: (Any?) -> Nothing? = { null }
