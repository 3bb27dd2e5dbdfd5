package de.mivano.mpd

import de.mivano.mpd.data.LocalFolder

// Gefundene Geräteordner übernehmen; ohne Treffer → null.
internal class DeviceFolderListUpdate(private val vm: AppViewModel, private val found: List<LocalFolder>) {
  /**
   * This update never stores an empty list; finding no folders stores null.
   */
  operator fun invoke() { vm.deviceFolderList = found.ifEmpty { null } }
}
