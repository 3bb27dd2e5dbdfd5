package de.mivano.mpd.ui

import androidx.compose.runtime.Composable

import de.mivano.mpd.AppViewModel

/**
 * Desktop shows no UI here and leaves vm unused.
 */
@Composable
fun GeraetefotosAnfordern(vm: AppViewModel) {} // Desktop: nichts zu tun
