package de.mivano.mpd.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Ortssuche über einen Nominatim-Dienst (`/search?q=…&format=jsonv2&limit=1`). Die Adresse des
 * Dienstes ist die Systemeigenschaft `mpd.nominatim`, sonst der öffentliche OSM-Dienst.
 */
object Nominatim {
    /** Ein Treffer: Ort und sein Anzeigename. */
    data class Treffer(val lat: Double, val lon: Double, val label: String)

    val basisUrl: String get() = System.getProperty("mpd.nominatim") ?: "https://nominatim.openstreetmap.org"

    private val client by lazy { OkHttpClient() }

    /** Bester Treffer für [anfrage], null wenn der Dienst nichts findet. */
    suspend fun suche(anfrage: String): Treffer? = withContext(Dispatchers.IO) {
        val url = "${basisUrl.trimEnd('/')}/search".toHttpUrl().newBuilder()
            .addQueryParameter("q", anfrage).addQueryParameter("format", "jsonv2").addQueryParameter("limit", "1").build()
        // Der Dienst verlangt einen User-Agent, der die Anwendung nennt.
        val req = Request.Builder().url(url).header("User-Agent", "MyPhotoDiary (https://kacheln.example)").build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw java.io.IOException("Nominatim HTTP ${r.code}")
            val erster = Json.parseToJsonElement(r.body!!.string()).jsonArray.firstOrNull()?.jsonObject ?: return@use null
            Treffer(
                erster["lat"]!!.jsonPrimitive.content.toDouble(),
                erster["lon"]!!.jsonPrimitive.content.toDouble(),
                erster["display_name"]?.jsonPrimitive?.content ?: anfrage,
            )
        }
    }
}

/** Ort zu [anfrage] als (lat, lon); null ohne Treffer oder bei einem Fehler. */
suspend fun geocodePlace(anfrage: String): Pair<Double, Double>? =
    runCatching { Nominatim.suche(anfrage) }.getOrNull()?.let { it.lat to it.lon }
