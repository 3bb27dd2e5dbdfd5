// Stand-in for trail recording and derivation of the replacement server (StubServer.kt). The real
// server records phone positions sent to /api/trails/ingest and derives visits and trips with its own
// methods; here a device's fixes are GPX files put into data/trails/<user>/<source>/ (a device made
// through the API gets such a folder), and derive finds stays of 5 minutes within 150 m and the moves
// between them, typed by speed. Place names are only the ones users give (no geocoder).
package de.mivano.mpd.stub

import java.io.ByteArrayOutputStream
import java.io.File
import java.time.*
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Serves the trails routes over per-user files. Fixes come from the GPX files in every folder
 * under the user's home except archive. They are time-sorted, numbered from 1 and cached until any
 * file's path, modification time or length changes. Visits and activities are read only from
 * derived.json, so the status, day and places routes show nothing derived until POST trails/derive
 * has run for that time; a rerun replaces entries whose start falls in the window and numbers new
 * ones on from last_id. Place names are in places.json under the key "source|place_ref", and
 * devices in devices.json, whose folder mtimes give last_seen.
 */
class Trails(private val dir: File) {
    private class P(val id: Long, val source: String, val t: Long, val lat: Double, val lon: Double, val ele: Double?)
    private val cache = HashMap<String, Pair<String, List<P>>>()

    private fun home(u: User) = File(dir, u.name).apply { mkdirs() }
    private fun sourceDirs(u: User) = home(u).listFiles { f -> f.isDirectory && f.name != "archive" }.orEmpty().sortedBy { it.name }
    private fun gpxFiles(d: File) = d.listFiles { f -> f.name.lowercase().endsWith(".gpx") }.orEmpty().sortedBy { it.name }
    private fun points(u: User): List<P> {
        val files = sourceDirs(u).flatMap { gpxFiles(it) }
        val sig = files.joinToString { "${it.path}:${it.lastModified()}:${it.length()}" }
        cache[u.name]?.takeIf { it.first == sig }?.let { return it.second }
        val pts = files.flatMap { f -> runCatching { readGpx(f).fixes }.getOrDefault(emptyList()).filter { it.t != null }.map { f.parentFile.name to it } }
            .sortedBy { it.second.t }.mapIndexed { i, (s, f) -> P(i + 1L, s, f.t!!, f.lat, f.lon, f.ele) }
        cache[u.name] = sig to pts
        return pts
    }
    private fun store(u: User, n: String): Obj = readObj(File(home(u), "$n.json")) ?: LinkedHashMap()
    private fun save(u: User, n: String, o: Obj) = writeObj(File(home(u), "$n.json"), o)
    private fun ref(lat: Double, lon: Double) = String.format(Locale.ROOT, "%.3f,%.3f", lat, lon)
    private fun dayWindow(c: Call): LongRange {
        val date = runCatching { LocalDate.parse(c.q["date"]) }.getOrElse { fail(422, "date is YYYY-MM-DD", "invalid_query") }
        val from = date.atStartOfDay().toEpochSecond(ZoneOffset.UTC) - (c.q["tz"]?.toLongOrNull() ?: 0L) * 60
        return from until from + 86400
    }
    private fun pointView(p: P, devices: Obj) = mapOf("id" to p.id, "source" to p.source, "device" to p.source.takeIf { devices.containsKey(it) },
        "tst" to p.t, "timestamp" to p.t, "lat" to p.lat, "lon" to p.lon, "alt" to p.ele)

    /** Visits (stays of 5 min within 150 m) and the activities between them, per source. */
    private fun derive(pts: List<P>): Pair<List<Obj>, List<Obj>> {
        val visits = ArrayList<Obj>(); val acts = ArrayList<Obj>()
        for ((source, list) in pts.groupBy { it.source }) {
            val stays = ArrayList<IntRange>()
            var i = 0
            while (i < list.size) {
                var k = i
                while (k + 1 < list.size && haversine(list[i].lat, list[i].lon, list[k + 1].lat, list[k + 1].lon) < 150) k++
                if (list[k].t - list[i].t >= 300) { stays += i..k; i = k + 1 } else i++
            }
            for (r in stays) {
                val l = list.slice(r); val lat = l.sumOf { it.lat } / l.size; val lon = l.sumOf { it.lon } / l.size
                visits += linkedMapOf("source" to source, "start_ts" to l.first().t, "end_ts" to l.last().t, "lat" to lat, "lon" to lon, "place_ref" to ref(lat, lon))
            }
            val gaps = (listOf(-1..-1) + stays + listOf(list.size..list.size)).zipWithNext { a, b -> maxOf(a.last, 0)..minOf(b.first, list.size - 1) }
            for (g in gaps) {
                val l = list.slice(g).takeIf { it.size >= 2 && it.last().t > it.first().t } ?: continue
                val m = pathLength(l.map { Fix(it.t, it.lat, it.lon) }); val kmh = m / 1000 / ((l.last().t - l.first().t) / 3600.0)
                if (m < 50) continue
                acts += linkedMapOf("source" to source, "start_ts" to l.first().t, "end_ts" to l.last().t, "start_lat" to l.first().lat, "start_lon" to l.first().lon,
                    "end_lat" to l.last().lat, "end_lon" to l.last().lon, "distance_m" to Math.round(m).toDouble(),
                    "type" to if (kmh < 7) "walking" else if (kmh < 25) "cycling" else "in_vehicle")
            }
        }
        return visits to acts
    }

    private fun visits(u: User): List<Obj> {
        val names = store(u, "places")
        return store(u, "derived")["visits"].objs().map { v -> val n = names["${v["source"]}|${v["place_ref"]}"].obj()?.get("name")
            LinkedHashMap(v).apply { put("place_name", n); put("custom", n != null) } }
    }

    fun routes(s: StubServer) {
        s.route("GET trails/status") { c ->
            val pts = points(c.me); val d = store(c.me, "derived"); val devs = devices(c.me, pts)
            val lastSeen = devs.mapNotNull { it["last_seen"].num() }.maxOrNull()
            mapOf("exists" to pts.isNotEmpty(), "points" to pts.size, "events" to 0, "visits" to d["visits"].objs().size, "activities" to d["activities"].objs().size,
                "segments" to sourceDirs(c.me).sumOf { gpxFiles(it).size }, "first_tst" to pts.firstOrNull()?.t, "last_tst" to pts.lastOrNull()?.t,
                "sources" to pts.groupingBy { it.source }.eachCount(), "devices" to devs, "receiver" to devs.isNotEmpty(), "token_set" to devs.isNotEmpty(),
                "receiving" to (lastSeen != null && now() - lastSeen < 3600), "last_seen" to lastSeen?.toLong(), "error_count" to 0,
                "days" to pts.map { it.t / 86400 }.distinct().size, "range" to listOf(pts.firstOrNull()?.t, pts.lastOrNull()?.t))
        }
        s.route("GET trails/day") { c ->
            val w = dayWindow(c); val devices = store(c.me, "devices")
            val day = points(c.me).filter { it.t in w }
            val thin = c.q["thin"]?.toIntOrNull() ?: 2000
            val step = if (thin > 0 && day.size > thin) ceil(day.size / thin.toDouble()).toInt() else 1
            val shown = day.filterIndexed { i, _ -> i % step == 0 || i == day.size - 1 }.map { pointView(it, devices) }
            fun inDay(o: Obj) = (o["end_ts"].num() ?: 0.0) >= w.first && (o["start_ts"].num() ?: 0.0) <= w.last
            mapOf("date" to c.q["date"], "tz" to (c.q["tz"]?.toIntOrNull() ?: 0), "from" to w.first, "to" to w.last + 1, "points" to shown,
                "points_total" to day.size, "thinned" to (step > 1), "visits" to visits(c.me).filter { inDay(it) },
                "activities" to store(c.me, "derived")["activities"].objs().filter { inDay(it) }, "segments" to listOf(mapOf("date" to c.q["date"], "points" to shown)))
        }
        s.route("GET trails/days") { c ->
            val tz = c.q["tz"]?.toLongOrNull() ?: 0L; val year = c.q["year"] ?: fail(422, "year is required", "invalid_query")
            val prefix = c.q["month"]?.toIntOrNull()?.let { "$year-%02d".format(it) } ?: "$year-"
            mapOf("year" to year.toIntOrNull(), "days" to points(c.me).map { Instant.ofEpochSecond(it.t + tz * 60).atOffset(ZoneOffset.UTC).toLocalDate().toString() }
                .filter { it.startsWith(prefix) }.groupingBy { it }.eachCount().toSortedMap())
        }
        s.route("GET trails/places") { c ->
            val groups = visits(c.me).groupBy { "${it["source"]}|${it["place_ref"]}" }.values
            val places = groups.map { l -> val v = l.first()
                val secs = l.sumOf { ((it["end_ts"].num() ?: 0.0) - (it["start_ts"].num() ?: 0.0)).toLong() }
                mapOf("name" to (v["place_name"] ?: ""), "known_name" to v["place_name"], "custom" to v["custom"], "city" to "", "area" to "", "n" to l.size, "count" to l.size,
                    "seconds" to secs, "first" to l.minOf { it["start_ts"].num()!! }.toLong(), "last" to l.maxOf { it["end_ts"].num()!! }.toLong(),
                    "last_ts" to l.maxOf { it["end_ts"].num()!! }.toLong(), "lat" to l.sumOf { it["lat"].num()!! } / l.size, "lon" to l.sumOf { it["lon"].num()!! } / l.size,
                    "place_ref" to v["place_ref"], "source" to v["source"])
            }.sortedByDescending { it["seconds"] as Long }
            mapOf("places" to places.mapIndexed { i, p -> p + ("home" to (i == 0)) }.take(c.q["limit"]?.toIntOrNull() ?: 100))
        }
        s.route("PUT trails/places/name") { c ->
            val source = c.s("source"); val ref = c.s("place_ref"); val name = (c.json["name"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
            val names = store(c.me, "places"); val key = "$source|$ref"; val at = now().toLong()
            if (name == null) names.remove(key) else names[key] = mapOf("name" to name, "updated_at" to at)
            save(c.me, "places", names)
            val (lat, lon) = ref.split(',').map { it.toDoubleOrNull() } + listOf(null, null)
            mapOf("name" to name, "custom" to (name != null), "lat" to lat, "lon" to lon, "source" to source, "place_ref" to ref, "updated_at" to at)
        }
        s.route("GET trails/heatmap") { c ->
            val cell = c.q["cell"]?.toDoubleOrNull()?.takeIf { it > 0 } ?: 0.01
            val w = c.q["year"]?.toIntOrNull()?.let { y -> LocalDate.of(y, 1, 1).atStartOfDay().toEpochSecond(ZoneOffset.UTC) until
                LocalDate.of(y + 1, 1, 1).atStartOfDay().toEpochSecond(ZoneOffset.UTC) } ?: ((c.q["from"]?.toLongOrNull() ?: 0L)..(c.q["to"]?.toLongOrNull() ?: now().toLong()))
            val pts = points(c.me).filter { it.t in w }
            val bins = pts.groupingBy { floor(it.lat / cell).toLong() to floor(it.lon / cell).toLong() }.eachCount().entries.sortedByDescending { it.value }
            mapOf("cell" to cell, "cells" to bins.take(10000).map { (k, n) -> listOf((k.first + 0.5) * cell, (k.second + 0.5) * cell, n.toDouble()) },
                "total" to pts.size, "truncated" to (bins.size > 10000), "max_count" to (bins.firstOrNull()?.value ?: 0))
        }
        s.route("POST trails/derive") { c ->
            val w = if (c.q["date"] != null) dayWindow(c) else Long.MIN_VALUE..Long.MAX_VALUE
            val pts = points(c.me).filter { it.t in w }
            if (pts.isEmpty()) return@route mapOf("derived" to false, "reason" to "No fixes in that time; put GPX files into ${home(c.me)}/<source>/",
                "points" to 0, "visits" to 0, "activities" to 0, "removed" to 0)
            val d = store(c.me, "derived")
            val old = d["visits"].objs() + d["activities"].objs()
            val keep = { o: Obj -> (o["start_ts"].num() ?: 0.0).toLong() !in w }
            val (v, a) = derive(pts)
            var id = (d["last_id"] as? Long) ?: 0L
            d["visits"] = d["visits"].objs().filter(keep) + v.onEach { it["id"] = ++id }
            d["activities"] = d["activities"].objs().filter(keep) + a.onEach { it["id"] = ++id }
            d["last_id"] = id
            save(c.me, "derived", d)
            mapOf("derived" to true, "points" to pts.size, "visits" to v.size, "activities" to a.size, "removed" to old.count { !keep(it) })
        }
        s.route("GET trails/devices") { c -> mapOf("devices" to devices(c.me, points(c.me))) }
        s.route("POST trails/devices") { c ->
            val id = c.s("device_id")
            if (!Regex("[A-Za-z0-9._-]{1,64}").matches(id) || id == "archive") fail(422, "Invalid device id", "invalid_body")
            val devs = store(c.me, "devices")
            if (devs.containsKey(id)) fail(409, "Device '$id' exists already", "device_exists")
            val tok = newToken()
            devs[id] = mapOf("name" to c.json["name"], "token_hash" to sha256(tok), "created" to now())
            save(c.me, "devices", devs)
            val folder = File(home(c.me), id).apply { mkdirs() }
            mapOf("device_id" to id, "name" to c.json["name"], "token" to tok, "ingest_url" to "/api/trails/ingest",
                "hint" to "This replacement server takes the device's fixes as GPX files in $folder")
        }
        s.route("DELETE trails/devices/{device_id}") { c ->
            val devs = store(c.me, "devices")
            devs.remove(c.p["device_id"]) ?: fail(404, "No such device", "device_not_found")
            save(c.me, "devices", devs); mapOf("ok" to true)
        }
        s.route("GET trails/sources") { c ->
            mapOf("user" to c.me.name, "sources" to points(c.me).groupBy { it.source }.map { (src, l) ->
                mapOf("source" to src, "first_ts" to l.first().t, "last_ts" to l.last().t, "first_tst" to l.first().t, "last_tst" to l.last().t, "points" to l.size) })
        }
        s.route("POST trails/sources/delete") { c ->
            val src = c.s("source")
            if (c.json["confirm"] != src) fail(422, "confirm must repeat the source", "invalid_body")
            val folder = sourceDirs(c.me).firstOrNull { it.name == src } ?: fail(404, "No such source", "source_not_found")
            val from = c.json["from"].num()?.toLong(); val to = c.json["to"].num()?.toLong()
            val range = if (from != null && to != null) from until to else Long.MIN_VALUE..Long.MAX_VALUE
            var removed = 0
            for (f in gpxFiles(folder)) {
                val t = readGpx(f); val left = t.fixes.filter { it.t == null || it.t !in range }
                removed += t.fixes.size - left.size
                if (left.isEmpty()) f.delete() else if (left.size < t.fixes.size) f.writeText(gpxText(t.name ?: f.nameWithoutExtension, left))
            }
            if (from == null || to == null) folder.deleteRecursively()
            val d = store(c.me, "derived")
            for (k in listOf("visits", "activities")) d[k] = d[k].objs().filterNot { it["source"] == src && (it["start_ts"].num() ?: 0.0).toLong() in range }
            save(c.me, "derived", d)
            mapOf("ok" to true, "removed" to removed)
        }
        s.route("GET trails/archive") { c ->
            val files = archive(c.me).listFiles().orEmpty().sortedBy { it.name }
            mapOf("user" to c.me.name, "files" to files.map { mapOf("name" to it.name, "kind" to it.name.substringAfterLast('.'),
                "month" to it.name.take(7), "bytes" to it.length(), "mtime" to it.lastModified() / 1000) }, "bytes" to files.sumOf { it.length() })
        }
        s.route("POST trails/export") { c ->
            val all = c.q["all"] != "0"; val current = LocalDate.now().toString().take(7)
            var count = 0
            for ((month, l) in points(c.me).groupBy { Instant.ofEpochSecond(it.t).toString().take(7) }) {
                val f = File(archive(c.me), "$month.gpx")
                if (all || !f.exists() || month == current) { f.writeText(gpxText(month, l.map { Fix(it.t, it.lat, it.lon, it.ele) })); count++ }
            }
            mapOf("count" to count)
        }
        s.route("GET trails/export") { c ->
            val day = points(c.me).filter { it.t in dayWindow(c) }; val date = c.q["date"]
            if (c.q["format"] == "geojson") Raw(j(mapOf("type" to "FeatureCollection", "features" to listOf(mapOf("type" to "Feature",
                "properties" to mapOf("date" to date, "times" to day.map { it.t }),
                "geometry" to mapOf("type" to "LineString", "coordinates" to day.map { listOf(it.lon, it.lat) }))))).toString().toByteArray(), type = "application/geo+json")
            else Raw(gpxText("$date", day.map { Fix(it.t, it.lat, it.lon, it.ele) }).toByteArray(), type = "application/gpx+xml")
        }
        s.route("GET trails/archive/{name}") { c ->
            Raw(file = archive(c.me).listFiles().orEmpty().firstOrNull { it.name == c.p["name"] } ?: fail(404, "No such archive file", "file_not_found"))
        }
        s.route("GET trails/archive.zip") { c ->
            fun month(v: String?) = v?.toLongOrNull()?.let { Instant.ofEpochSecond(it).toString().take(7) } ?: v?.take(7)
            val from = month(c.q["from"]) ?: ""; val to = month(c.q["to"]) ?: "9999"
            val bytes = ByteArrayOutputStream()
            ZipOutputStream(bytes).use { z -> archive(c.me).listFiles().orEmpty().filter { it.name.take(7) in from..to }.sortedBy { it.name }.forEach {
                z.putNextEntry(ZipEntry(it.name)); it.inputStream().use { i -> i.copyTo(z) }; z.closeEntry() } }
            Raw(bytes.toByteArray(), type = "application/zip")
        }
    }

    private fun archive(u: User) = File(home(u), "archive").apply { mkdirs() }

    private fun devices(u: User, pts: List<P>) = store(u, "devices").map { (id, v) -> val d = v.obj()!!
        mapOf("device_id" to id, "name" to d["name"], "has_token" to (d["token_hash"] != null), "created" to d["created"],
            "last_seen" to gpxFiles(File(home(u), id)).maxOfOrNull { it.lastModified() / 1000.0 }, "last_tst" to pts.lastOrNull { it.source == id }?.t)
    }
}
