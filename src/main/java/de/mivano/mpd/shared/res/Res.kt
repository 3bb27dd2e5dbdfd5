/*
 * Holds the resource namespaces: the empty nested objects only serve as receivers for extension
 * properties such as Res.font.archivobold. readBytes and getUri prepend the module's resource
 * folder to a relative path.
 */
package de.mivano.mpd.shared.res

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/de.mivano.mpd.shared.res/$path")

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
      getResourceUri("composeResources/de.mivano.mpd.shared.res/$path")
}
