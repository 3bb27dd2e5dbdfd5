/*
 * Fetches the URL's text through the view model's API and parses it as GPX.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.util.GpxTrack
import de.mivano.mpd.util.parseGpx

suspend fun parseTourTrack(vm: AppViewModel, url: String): GpxTrack =
    parseGpx(vm.api.fetchText(url))
