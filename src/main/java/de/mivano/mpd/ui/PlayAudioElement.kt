/*
 * Hands playback of the audio URL to DesktopMedien, passing the view model along.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.AppViewModel

suspend fun playAudioElement(vm: AppViewModel, url: String) {
    DesktopMedien.abspielen(vm, url)
}
