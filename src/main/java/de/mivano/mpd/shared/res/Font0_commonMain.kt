/*
 * Declares fifteen font resources in four families: archivo with five styles, courierprime with
 * four, literata with five and playwritedeva with only a regular style. Each is a lazily created
 * FontResource whose id is "font:" plus its name and whose single ResourceItem points to a .ttf
 * file of the same name under MD/font/. The collector at the end is what allFontResources calls.
 * It reads every property, so the first access to that map creates all fifteen objects at once.
 */
package de.mivano.mpd.shared.res

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This must stay equal to the prefix that Res.readBytes and Res.getUri prepend, so that paths
 * built here and paths passed to those functions name the same folder.
 */
private const val MD: String = "composeResources/de.mivano.mpd.shared.res/"

@delegate:ResourceContentHash(351781006)
@OptIn(InternalResourceApi::class)
internal val Res.font.archivobold: FontResource by lazy {
      // The id, the file name and the property name all repeat "archivobold"; renaming one without
      // the others breaks the link between them.
      FontResource("font:archivobold", setOf(
        ResourceItem(setOf(), "${MD}font/archivobold.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(172950517)
@OptIn(InternalResourceApi::class)
internal val Res.font.archivobolditalic: FontResource by lazy {
      FontResource("font:archivobolditalic", setOf(
        ResourceItem(setOf(), "${MD}font/archivobolditalic.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-482385561)
@OptIn(InternalResourceApi::class)
internal val Res.font.archivoitalic: FontResource by lazy {
      FontResource("font:archivoitalic", setOf(
        ResourceItem(setOf(), "${MD}font/archivoitalic.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(30347334)
@OptIn(InternalResourceApi::class)
internal val Res.font.archivoregular: FontResource by lazy {
      FontResource("font:archivoregular", setOf(
        ResourceItem(setOf(), "${MD}font/archivoregular.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-2050860584)
@OptIn(InternalResourceApi::class)
internal val Res.font.archivosemibold: FontResource by lazy {
      FontResource("font:archivosemibold", setOf(
        ResourceItem(setOf(), "${MD}font/archivosemibold.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1953334139)
@OptIn(InternalResourceApi::class)
internal val Res.font.courierprimebold: FontResource by lazy {
      FontResource("font:courierprimebold", setOf(
        ResourceItem(setOf(), "${MD}font/courierprimebold.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(559757808)
@OptIn(InternalResourceApi::class)
internal val Res.font.courierprimebolditalic: FontResource by lazy {
      FontResource("font:courierprimebolditalic", setOf(
        ResourceItem(setOf(), "${MD}font/courierprimebolditalic.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-119267187)
@OptIn(InternalResourceApi::class)
internal val Res.font.courierprimeitalic: FontResource by lazy {
      FontResource("font:courierprimeitalic", setOf(
        ResourceItem(setOf(), "${MD}font/courierprimeitalic.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-2113108726)
@OptIn(InternalResourceApi::class)
internal val Res.font.courierprimeregular: FontResource by lazy {
      FontResource("font:courierprimeregular", setOf(
        ResourceItem(setOf(), "${MD}font/courierprimeregular.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1109782127)
@OptIn(InternalResourceApi::class)
internal val Res.font.literatabold: FontResource by lazy {
      FontResource("font:literatabold", setOf(
        ResourceItem(setOf(), "${MD}font/literatabold.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1161760751)
@OptIn(InternalResourceApi::class)
internal val Res.font.literatabolditalic: FontResource by lazy {
      FontResource("font:literatabolditalic", setOf(
        ResourceItem(setOf(), "${MD}font/literatabolditalic.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1231368442)
@OptIn(InternalResourceApi::class)
internal val Res.font.literataitalic: FontResource by lazy {
      FontResource("font:literataitalic", setOf(
        ResourceItem(setOf(), "${MD}font/literataitalic.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-290852945)
@OptIn(InternalResourceApi::class)
internal val Res.font.literataregular: FontResource by lazy {
      FontResource("font:literataregular", setOf(
        ResourceItem(setOf(), "${MD}font/literataregular.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1091587399)
@OptIn(InternalResourceApi::class)
internal val Res.font.literatasemibold: FontResource by lazy {
      FontResource("font:literatasemibold", setOf(
        ResourceItem(setOf(), "${MD}font/literatasemibold.ttf", -1, -1),
      ))
    }

/**
 * This family has a regular style only, so no bold or italic lookup exists for it.
 */
@delegate:ResourceContentHash(1080551647)
@OptIn(InternalResourceApi::class)
internal val Res.font.playwritedevaregular: FontResource by lazy {
      FontResource("font:playwritedevaregular", setOf(
        ResourceItem(setOf(), "${MD}font/playwritedevaregular.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("archivobold", Res.font.archivobold)
  map.put("archivobolditalic", Res.font.archivobolditalic)
  map.put("archivoitalic", Res.font.archivoitalic)
  map.put("archivoregular", Res.font.archivoregular)
  map.put("archivosemibold", Res.font.archivosemibold)
  map.put("courierprimebold", Res.font.courierprimebold)
  map.put("courierprimebolditalic", Res.font.courierprimebolditalic)
  map.put("courierprimeitalic", Res.font.courierprimeitalic)
  map.put("courierprimeregular", Res.font.courierprimeregular)
  map.put("literatabold", Res.font.literatabold)
  map.put("literatabolditalic", Res.font.literatabolditalic)
  map.put("literataitalic", Res.font.literataitalic)
  map.put("literataregular", Res.font.literataregular)
  map.put("literatasemibold", Res.font.literatasemibold)
  map.put("playwritedevaregular", Res.font.playwritedevaregular)
}
