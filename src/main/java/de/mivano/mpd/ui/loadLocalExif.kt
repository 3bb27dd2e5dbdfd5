/*
 * Returns what vm.plattform.lokaleExif gives for the photo's original URL, possibly null.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.ExifData
import de.mivano.mpd.api.Photo

internal fun loadLocalExif(vm: AppViewModel, photo: Photo): ExifData? = vm.plattform.lokaleExif(photo.originalUrl)
