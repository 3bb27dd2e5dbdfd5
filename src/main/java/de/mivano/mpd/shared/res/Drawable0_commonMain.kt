/*
 * Declares the single drawable mpd_logo, lazily built from one XML file under the shared path
 * prefix, and registers it under the key "mpd_logo" for allDrawableResources.
 */
package de.mivano.mpd.shared.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * MD is private to this file, so the same-named constant in the font file does not clash with it.
 */
private const val MD: String = "composeResources/de.mivano.mpd.shared.res/"

@delegate:ResourceContentHash(-1280509326)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.mpd_logo: DrawableResource by lazy {
      DrawableResource("drawable:mpd_logo", setOf(
        ResourceItem(setOf(), "${MD}drawable/mpd_logo.xml", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("mpd_logo", Res.drawable.mpd_logo)
}
