package de.mivano.mpd.api

import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.api_err_invalid_address
import de.mivano.mpd.state.Texte

import java.io.IOException

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Schlüssel der Plus-Module. */
val PLUS_MODULE_KEYS = setOf("tours", "trails", "search", "stats", "memories")

/** Modulschlüssel einer mobile-API-Route (URL-Pfad, ohne Baseurl/Query) oder null.
 *  Konventionen: "/api/tours/…" → "tours"; "/api/trails-stats" → "trails". */
fun moduleKeyForPath(encodedPath: String): String? {
    val segs = encodedPath.split('/').filter { it.isNotEmpty() }
    val i = segs.indexOf("api")
    // Only the first "api" segment is used; a path ending at "api" has no module.
    if (i < 0 || i + 1 >= segs.size) return null
    // Only the part before the first hyphen counts, so "trails-stats" maps to "trails"; a segment
    // without a hyphen is kept whole.
    val s = segs[i + 1].substringBefore('-')
    return if (s in PLUS_MODULE_KEYS) s else null
}

/**
 * Baut /api/<segmente> relativ zur Server-Basisadresse: Pfadsegmente werden einzeln
 * encoded. Query-Parameter mit null werden weggelassen.
 */
fun apiUrl(baseUrl: String, segments: List<String>, query: Map<String, String?> = emptyMap()): HttpUrl {
    // An unparsable base address fails as an IOException.
    val builder = baseUrl.toHttpUrlOrNull()?.newBuilder()
        ?: throw IOException(Texte.t(Res.string.api_err_invalid_address))
    builder.addPathSegment("api")
    // Each segment is encoded on its own, so a "/" inside one stays part of that segment.
    segments.forEach { builder.addPathSegment(it) }
    query.forEach { (k, v) -> if (v != null) builder.addQueryParameter(k, v) }
    return builder.build()
}

/** Fehlercode für einen Zugang, der noch ein eigenes Passwort setzen muss. */
const val ERR_MUST_CHANGE_PASSWORD = "must_change_password"
