// Stand-in for the Nominatim geocoder (util/Nominatim.kt), which cannot be reached here. The stub server
// answers GET /geocoder/search?q=… in Nominatim's form ([{lat, lon, display_name}], coordinates as strings)
// from the places listed in <data>/geocoder.json ([{"name", "lat", "lon"}]): those whose name contains
// the query, ignoring case, at most `limit`. Point the client at it with -Dmpd.nominatim=<baseUrl>/geocoder.
package de.mivano.mpd.stub

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder

fun geocoderSearch(dataDir: File, ex: HttpExchange) {
    val q = ex.requestURI.rawQuery.orEmpty().split('&').associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
    val wanted = q["q"].orEmpty().trim()
    val places = (File(dataDir, "geocoder.json").takeIf { it.isFile }?.let { k(kotlinx.serialization.json.Json.parseToJsonElement(it.readText())) }).objs()
    val hits = places.filter { wanted.isNotEmpty() && (it["name"] as? String).orEmpty().contains(wanted, ignoreCase = true) }
        .take(q["limit"]?.toIntOrNull() ?: 10)
        .map { mapOf("lat" to it["lat"].toString(), "lon" to it["lon"].toString(), "display_name" to it["name"]) }
    val b = j(hits).toString().toByteArray()
    ex.responseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(200, b.size.toLong())
    ex.responseBody.use { it.write(b) }
}
