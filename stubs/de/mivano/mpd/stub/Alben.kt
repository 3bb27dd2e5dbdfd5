// Albums of the replacement server (StubServer.kt). A space is a folder (data/spaces/shared, and
// data/spaces/personal/<user> for each user); an album is a folder of media files with its album JSON
// (album.json) whose meta.modified is the version token. Backups of each change and delete stand in
// data/backups, deleted files in data/recycle, originals of edited photos in data/originals.
// EXIF date and GPS that a user writes are kept in a sidecar (data/server/exif.json) that is read
// before the file's own EXIF; the media files themselves are not rewritten for that.
package de.mivano.mpd.stub

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.concurrent.*
import kotlin.math.roundToInt

class Alben(private val s: StubServer) {
    private val data = s.dataDir
    private val sidecarFile = File(data, "server/exif.json")
    private val sidecar: Obj = java.util.Collections.synchronizedMap(readObj(sidecarFile) ?: LinkedHashMap())
    private var lastModified = 0L
    private val statsJobs = ConcurrentHashMap<String, Future<Map<String, Any?>>>()
    private val pool = Executors.newSingleThreadExecutor { Thread(it, "mpd-stub-stats").apply { isDaemon = true } }

    // ── places ──
    private fun rel(u: User, space: String) = s.userDir(u, space).relativeTo(File(data, "spaces")).path
    fun name(n: String): String {
        if (n.isBlank() || n.startsWith(".") || n.any { it == '/' || it == '\\' || it < ' ' }) fail(400, "Invalid name '$n'", "invalid_name")
        return n
    }
    fun folder(u: User, space: String, album: String, create: Boolean = false): File {
        val d = File(s.userDir(u, space), name(album))
        if (create) d.mkdirs() else if (!d.isDirectory) fail(404, "Folder '$album' not found", "folder_not_found")
        return d
    }
    private fun mediaFile(u: User, space: String, album: String, file: String): File =
        File(folder(u, space, album), name(file)).takeIf { it.isFile } ?: fail(404, "File '$file' not found", "file_not_found")
    private fun mediaFile(c: Call) = mediaFile(c.me, c.space, c.album, c.file)
    private fun dirs(u: User, space: String) = s.userDir(u, space).listFiles { f -> f.isDirectory && !f.name.startsWith(".") }.orEmpty().sortedBy { it.name }
    private fun files(d: File) = d.listFiles { f -> f.isFile && !f.name.startsWith(".") && kindOf(f.name) != null }.orEmpty().sortedBy { it.name }
    private fun original(u: User, space: String, album: String, file: String) = File(data, "originals/${rel(u, space)}/$album/$file")
    private fun freeName(dir: File, wanted: String): String {
        val stem = wanted.substringBeforeLast('.'); val dot = if ('.' in wanted) "." + wanted.substringAfterLast('.') else ""
        return generateSequence(1) { it + 1 }.map { if (it == 1) wanted else "${stem}_$it$dot" }.first { !File(dir, it).exists() }
    }
    private fun sameBytes(a: File, b: File) = a.length() == b.length() && a.readBytes().contentEquals(b.readBytes())
    private fun moveFile(from: File, to: File) { to.parentFile.mkdirs(); Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING) }

    // ── album documents ──
    private fun jsonFile(u: User, space: String, album: String) = File(s.userDir(u, space), "${name(album)}/album.json")
    fun albumDoc(u: User, space: String, album: String): Obj = readObj(jsonFile(u, space, album)) ?: fail(404, "Album '$album' not found", "album_not_found")
    private fun docs(u: User, space: String) = dirs(u, space).mapNotNull { d -> readObj(File(d, "album.json"))?.let { d.name to it } }
    private fun backupDir(u: User, space: String, album: String) = File(data, "backups/${rel(u, space)}/$album")
    private fun backup(u: User, space: String, album: String): String {
        val dir = backupDir(u, space, album).apply { mkdirs() }
        val n = freeName(dir, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS")) + ".json")
        Files.copy(jsonFile(u, space, album).toPath(), File(dir, n).toPath())
        return n
    }
    /** Writes [doc] with a new meta.modified token, after a backup of the version it replaces. */
    private fun saveDoc(u: User, space: String, album: String, doc: Obj): String {
        if (jsonFile(u, space, album).isFile) backup(u, space, album)
        lastModified = maxOf(System.currentTimeMillis(), lastModified + 1)
        val token = lastModified.toString()
        doc.getOrPut("meta") { LinkedHashMap<String, Any?>() }.obj()!!["modified"] = token
        writeObj(jsonFile(u, space, album), doc)
        return token
    }
    private fun owner(e: Obj, album: String) = e["source_album"] as? String ?: album

    // ── media fields the client expects next to each photo and video ──
    // v changes with the file, so a client's image cache fetches an edited photo anew.
    private fun thumbPath(space: String, album: String, f: File, size: String) = apiPath("thumbnail", space, album, f.name) + "?size=$size&v=${f.lastModified()}"
    private fun infoOf(u: User, space: String, album: String, f: File): Info {
        val base = info(f, original(u, space, album, f.name).takeIf { it.isFile } ?: f)
        val side = sidecar["${rel(u, space)}/$album/${f.name}"].obj() ?: return base
        val gps = side["gps"].obj()
        return Info(base.stamp, (side["datetime"] as? String)?.let { exifToIso(it) } ?: base.date,
            if (side["datetime"] != null) "manual" else base.dateSource, base.make, base.model,
            gps?.get("lat").num() ?: base.lat, gps?.get("lon").num() ?: base.lon, gps?.get("alt").num() ?: base.alt, base.width, base.height, base.orientation)
    }
    private fun mediaFields(u: User, space: String, album: String, f: File): Map<String, Any?> {
        val inf = infoOf(u, space, album, f)
        val res = if (inf.width != null && inf.height != null) mapOf("width" to inf.width, "height" to inf.height) else null
        return if (kindOf(f.name) == "video") apiPath("video-thumb", space, album, f.name).let { vt ->
            mapOf("thumbnails" to mapOf("sm" to vt, "m" to vt, "xl" to vt, "full" to ""), "original" to apiPath("video", space, album, f.name),
                "resolution" to res, "editable_format" to false) }
        else mapOf("thumbnails" to listOf("sm", "m", "xl", "full").associateWith { thumbPath(space, album, f, it) },
            "original" to apiPath("photo", space, album, f.name, "download"), "resolution" to res, "editable_format" to (ext(f.name) in EDITABLE))
    }
    private fun view(u: User, space: String, album: String, doc: Obj): Obj {
        val out = LinkedHashMap(doc)
        out["read_only"] = !s.mayCurate(u, space)
        out["elements"] = doc["elements"].objs().map { e ->
            val file = e["file"] as? String ?: return@map e
            val own = owner(e, album)
            val f = File(s.userDir(u, space), "$own/$file")
            val v = LinkedHashMap(e)
            if (!f.isFile || own.contains('/')) { v["error"] = "File '$file' is missing"; if (e["source_album"] != null) v["source_missing"] = true }
            else when (e["type"]) {
                "photo", "video" -> v += mediaFields(u, space, own, f)
                "document" -> v["document_url"] = apiPath("document", space, own, file)
            }
            v
        }
        return out
    }

    private fun albumRoutes() {
        s.route("GET albums") { c ->
            mapOf("albums" to listOf("shared", "personal").flatMap { sp -> docs(c.me, sp).map { (n, doc) ->
                val m = doc["meta"].obj() ?: LinkedHashMap(); val els = doc["elements"].objs()
                mapOf("name" to n, "space" to sp, "title" to (m["title"]?.toString() ?: n), "year" to (m["year"].num()?.toLong() ?: 0L),
                    "thumbnail" to (m["thumbnail"]?.toString() ?: ""), "thumbnail_crop" to m["thumbnail_crop"].obj(),
                    "photo_count" to els.count { it["type"] == "photo" }, "video_count" to els.count { it["type"] == "video" })
            } })
        }
        s.route("GET albums/without-json") { c ->
            mapOf("folders" to listOf("shared", "personal").flatMap { sp -> dirs(c.me, sp).filter { it.name != "durchlauf" && !File(it, "album.json").exists() }
                .map { d -> val fs = files(d).filter { kindOf(it.name) == "photo" || kindOf(it.name) == "video" }
                    mapOf("folder_name" to d.name, "space" to sp, "media_count" to fs.size, "first_photo" to fs.firstOrNull { kindOf(it.name) == "photo" }?.name) } })
        }
        s.route("GET album/files") { c ->
            val sp = c.q["space"] ?: "shared"; val folder = c.q["folder"] ?: fail(422, "folder is required", "invalid_query")
            mapOf("files" to files(folder(c.me, sp, folder)).map { f ->
                mapOf("filename" to f.name, "thumbnail" to when (kindOf(f.name)) {
                    "photo" -> thumbPath(sp, folder, f, "sm"); "video" -> apiPath("video-thumb", sp, folder, f.name); else -> "" }) })
        }
        s.route("POST album/create") { c ->
            val sp = c.s("space"); val folder = c.s("folder_name")
            s.needCurate(c, sp)
            val dir = folder(c.me, sp, folder)
            if (File(dir, "album.json").exists()) fail(409, "Album '$folder' exists already", "album_exists")
            val media = files(dir).map { it to infoOf(c.me, sp, folder, it) }.sortedBy { it.second.date }
            val thumb = (c.json["thumbnail"] as? String)?.takeIf { File(dir, it).isFile } ?: media.firstOrNull { kindOf(it.first.name) == "photo" }?.first?.name
            val doc = linkedMapOf<String, Any?>("meta" to linkedMapOf("title" to folder,
                "year" to (media.firstOrNull()?.second?.date?.take(4)?.toLong() ?: LocalDate.now().year.toLong()), "thumbnail" to thumb),
                "elements" to media.mapIndexed { i, (f, _) -> linkedMapOf("id" to "%04d".format(i + 1), "type" to kindOf(f.name), "file" to f.name) })
            saveDoc(c.me, sp, folder, doc)
            s.push(s.others(c.me, sp), "alert", "New album", "${c.me.name} made the album $folder", mapOf("space" to sp, "album" to folder))
            mapOf("ok" to true)
        }
        s.route("POST album/create-empty") { c ->
            val sp = c.s("space"); val folder = c.s("folder_name")
            s.needCurate(c, sp)
            folder(c.me, sp, folder, create = true)
            if (jsonFile(c.me, sp, folder).exists()) fail(409, "Album '$folder' exists already", "album_exists")
            saveDoc(c.me, sp, folder, linkedMapOf("meta" to linkedMapOf("title" to folder, "year" to LocalDate.now().year.toLong()), "elements" to ArrayList<Any?>()))
            if (folder != "favoriten") s.push(s.others(c.me, sp), "alert", "New album", "${c.me.name} made the album $folder", mapOf("space" to sp, "album" to folder))
            mapOf("ok" to true)
        }
        s.route("GET album/{space}/{album}") { c -> view(c.me, c.space, c.album, albumDoc(c.me, c.space, c.album)) }
        s.route("POST album/{space}/{album}/update") { c ->
            val sp = c.space; val album = c.album
            s.needCurate(c, sp)
            val cur = albumDoc(c.me, sp, album)
            val base = c.header("X-MPD-Base-Modified")
            if (base != null && base != cur["meta"].obj()?.get("modified")?.toString())
                fail(409, "The album was changed in the meantime", "conflict")
            val meta = c.json["meta"].obj() ?: fail(422, "meta is required", "invalid_body")
            val computed = setOf("thumbnails", "original", "document_url", "error", "source_missing", "resolution", "blurhash", "editable_format")
            val doc = LinkedHashMap(c.json).apply { remove("read_only") }
            doc["meta"] = meta
            doc["elements"] = c.json["elements"].objs().map { e -> LinkedHashMap(e).apply { keys.removeAll(computed) } }
            mapOf("modified" to saveDoc(c.me, sp, album, doc))
        }
        s.route("DELETE album/{space}/{album}") { c ->
            val sp = c.space; val album = c.album
            s.needCurate(c, sp); albumDoc(c.me, sp, album)
            val b = backup(c.me, sp, album)
            jsonFile(c.me, sp, album).delete()
            mapOf("backup" to b)
        }
        s.route("POST album/{space}/{album}/undo-delete") { c -> restore(c) }
        s.route("POST album/{space}/{album}/restore") { c -> restore(c) }
        s.route("GET album/{space}/{album}/backups") { c ->
            val dir = backupDir(c.me, c.space, name(c.album))
            mapOf("backups" to dir.listFiles { f -> f.name.endsWith(".json") }.orEmpty().sortedByDescending { it.name }.map { f ->
                mapOf("filename" to f.name, "size" to f.length(),
                    "created" to LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault()).withNano(0).toString(),
                    "files" to readObj(f)?.get("elements").objs().mapNotNull { it["file"] as? String }.distinct())
            })
        }
        s.route("POST album/{space}/{album}/cover-from-source") { c ->
            val sp = c.space; val album = c.album
            s.needCurate(c, sp)
            val src = mediaFile(c.me, sp, c.s("source_album"), c.s("file"))
            val dir = folder(c.me, sp, album)
            val same = File(dir, src.name).takeIf { it.isFile && sameBytes(it, src) }
            val n = same?.name ?: freeName(dir, src.name).also { Files.copy(src.toPath(), File(dir, it).toPath()) }
            mapOf("thumbnail" to n)
        }
        s.route("GET album/{space}/{album}/unassigned-{kind}") { c ->
            val sp = c.space; val album = c.album
            val want = when (c.p["kind"]) {
                "photos", "media" -> setOf("photo", "video"); "videos" -> setOf("video"); "documents", "pdf" -> setOf("document")
                "audio" -> setOf("audio"); "gpx", "tours" -> setOf("tour"); "files", "all" -> setOf("photo", "video", "document", "audio", "tour")
                else -> fail(404, "Unknown kind of file '${c.p["kind"]}'", "unknown_kind")
            }
            val used = albumDoc(c.me, sp, album)["elements"].objs().filter { owner(it, album) == album }.mapNotNull { it["file"] }.toSet()
            mapOf("unassigned" to files(folder(c.me, sp, album)).filter { kindOf(it.name) in want && it.name !in used }
                .map { mapOf("file" to it.name, "type" to kindOf(it.name)) })
        }
        s.route("POST album/{space}/{album}/import-file") { c ->
            val sp = c.space; val album = c.album
            s.needContribute(c, sp)
            val fromSpace = c.s("from_space"); val fromAlbum = c.s("from_album")
            val src = mediaFile(c.me, fromSpace, fromAlbum, c.s("filename"))
            val dir = folder(c.me, sp, album)
            files(dir).firstOrNull { sameBytes(it, src) }?.let { return@route mapOf("duplicate" to true, "filename" to it.name, "adopted" to false) }
            val n = freeName(dir, src.name)
            val adopt = fromAlbum == "durchlauf" && fromSpace == sp && docs(c.me, sp).none { (a, d) -> d["elements"].objs().any { owner(it, a) == fromAlbum && it["file"] == src.name } }
            sidecar["${rel(c.me, fromSpace)}/$fromAlbum/${src.name}"]?.let { sidecar["${rel(c.me, sp)}/$album/$n"] = it; writeObj(sidecarFile, sidecar) }
            if (adopt) moveFile(src, File(dir, n)) else Files.copy(src.toPath(), File(dir, n).toPath())
            mapOf("duplicate" to false, "renamed_from" to src.name.takeIf { it != n }, "filename" to n, "adopted" to adopt)
        }
        s.route("PUT album/{space}/{album}/file/{filename}") { c ->
            val sp = c.space; val album = c.album
            s.needContribute(c, sp)
            val dir = folder(c.me, sp, album)
            val wanted = name(c.file)
            val same = File(dir, wanted).takeIf { it.isFile && it.length() == c.body.size.toLong() && it.readBytes().contentEquals(c.body) }
            val n = same?.name ?: freeName(dir, wanted).also { File(dir, it).writeBytes(c.body) }
            if (same == null) s.push(s.others(c.me, sp), "info", "New file", "${c.me.name} added $n to $album", mapOf("space" to sp, "album" to album, "file" to n))
            mapOf("ok" to true, "filename" to n)
        }
        s.route("DELETE album/{space}/{album}/file/{filename}") { c -> deleteFile(c) }
        s.route("DELETE photo/{space}/{album}/{filename}") { c -> deleteFile(c) }
        s.route("GET recycle-status/{space}") { c -> s.userDir(c.me, c.space); mapOf("recycled" to true) }
    }

    private fun restore(c: Call): Any {
        val sp = c.space; val album = c.album
        s.needCurate(c, sp)
        val f = File(backupDir(c.me, sp, name(album)), name(c.q["backup_filename"] ?: fail(422, "backup_filename is required", "invalid_query")))
        val doc = readObj(f) ?: fail(404, "Backup not found", "backup_not_found")
        folder(c.me, sp, album, create = true)
        return mapOf("ok" to true, "modified" to saveDoc(c.me, sp, album, doc))
    }

    /** Moves the file to the recycle folder; in album context the elements that use it go too. */
    private fun deleteFile(c: Call): Any {
        val sp = c.space; val album = c.album; val file = c.file
        s.needContribute(c, sp)
        val f = mediaFile(c.me, sp, album, file)
        val ctx = listOf("album_context", "confirm").any { c.q[it] == "true" || c.q[it] == "1" }
        val using = docs(c.me, sp).filter { (a, d) -> d["elements"].objs().any { owner(it, a) == album && it["file"] == file } }
        if (using.isNotEmpty() && !ctx) fail(409, "The file is used in the album ${using.first().first}", "file_referenced")
        if (using.isNotEmpty() && !s.mayCurate(c.me, sp)) fail(403, "You may not edit albums in this space", "forbidden")
        for ((a, d) in using) {
            d["elements"] = d["elements"].objs().filterNot { owner(it, a) == album && it["file"] == file }
            saveDoc(c.me, sp, a, d)
        }
        val wasThumb = readObj(jsonFile(c.me, sp, album))?.get("meta").obj()?.get("thumbnail") == file
        val bin = File(data, "recycle/${rel(c.me, sp)}/$album").apply { mkdirs() }
        moveFile(f, File(bin, freeName(bin, file)))
        original(c.me, sp, album, file).delete()
        if (sidecar.remove("${rel(c.me, sp)}/$album/$file") != null) writeObj(sidecarFile, sidecar)
        return mapOf("was_thumbnail" to wasThumb, "removed_from_json" to using.isNotEmpty())
    }

    // ── one photo ──
    private fun stemOf(c: Call): String = c.s("new_stem").trim().map { if (it in "/\\:*?\"<>|" || it < ' ') '_' else it }.joinToString("")
        .trimStart('.').ifBlank { fail(422, "The new name is empty", "invalid_name") }
    private fun wantedName(file: String, stem: String) = if ('.' in file) "$stem.${file.substringAfterLast('.')}" else stem

    /** Renames the file and every album reference to it in its space; null when the name stays. */
    private fun rename(u: User, space: String, album: String, file: String, stem: String): String? {
        val dir = folder(u, space, album); val f = mediaFile(u, space, album, file)
        val wanted = wantedName(file, stem)
        if (wanted == file) return null
        val n = freeName(dir, wanted)
        moveFile(f, File(dir, n))
        original(u, space, album, file).takeIf { it.isFile }?.let { moveFile(it, original(u, space, album, n)) }
        sidecar.remove("${rel(u, space)}/$album/$file")?.let { sidecar["${rel(u, space)}/$album/$n"] = it; writeObj(sidecarFile, sidecar) }
        for ((a, d) in docs(u, space)) {
            var changed = false
            d["elements"].objs().filter { owner(it, a) == album && it["file"] == file }.forEach { it["file"] = n; changed = true }
            d["meta"].obj()?.takeIf { a == album && it["thumbnail"] == file }?.let { it["thumbnail"] = n; changed = true }
            if (changed) saveDoc(u, space, a, d)
        }
        return n
    }

    private fun photoRoutes() {
        val base = "photo/{space}/{album}/{file}"
        s.route("GET $base/exif") { c ->
            val sp = c.space; val album = c.album
            val f = mediaFile(c)
            val v = exifView(original(c.me, sp, album, f.name).takeIf { it.isFile } ?: f)
            sidecar["${rel(c.me, sp)}/$album/${f.name}"].obj()?.let { side ->
                side["datetime"]?.let { v["datetime"] = it }
                side["gps"].obj()?.let { g -> v["gps"] = mapOf("lat" to g["lat"], "lon" to g["lon"], "altitude" to g["alt"].num()?.roundToInt()) }
                v.remove("error")
            }
            v
        }
        s.route("POST $base/exif") { c ->
            val sp = c.space; val album = c.album
            s.needContribute(c, sp)
            val f = mediaFile(c)
            val key = "${rel(c.me, sp)}/$album/${f.name}"
            val side = sidecar[key].obj() ?: LinkedHashMap()
            (c.json["datetime"] as? String)?.let { dt ->
                if (!Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d(:\d\d)?""").matches(dt)) fail(422, "datetime is YYYY-MM-DDTHH:MM", "invalid_body")
                side["datetime"] = isoToExif(if (dt.length == 16) "$dt:00" else dt)
            }
            c.json["gps"].obj()?.let { g ->
                val lat = g["lat"].num()?.takeIf { it in -90.0..90.0 }; val lon = g["lon"].num()?.takeIf { it in -180.0..180.0 }
                if (lat == null || lon == null) fail(422, "gps needs lat and lon", "invalid_body")
                side["gps"] = mapOf("lat" to lat, "lon" to lon, "alt" to g["alt"].num())
            }
            if (side.isNotEmpty()) { sidecar[key] = side; writeObj(sidecarFile, sidecar) }
            val renamed = (c.json["new_stem"] as? String)?.let { rename(c.me, sp, album, f.name, stemOf(c)) }
            mapOf("renamed" to (renamed ?: false))
        }
        s.route("POST $base/edit") { c ->
            val sp = c.space; val album = c.album
            s.needContribute(c, sp)
            val f = mediaFile(c)
            if (ext(f.name) !in EDITABLE) fail(415, "Photos in this format cannot be edited", "not_editable")
            val img = loadImage(f, 0, info(f).orientation) ?: fail(415, "The image cannot be read", "not_editable")
            val orig = original(c.me, sp, album, f.name)
            if (!orig.isFile) { orig.parentFile.mkdirs(); Files.copy(f.toPath(), orig.toPath()) }
            f.writeBytes(encode(applyEdit(img, c.json), ext(f.name)))
            forgetInfo(f)
            mapOf("backup" to orig.relativeTo(data).path)
        }
        s.route("DELETE $base/edit") { c ->
            val sp = c.space; val album = c.album
            s.needContribute(c, sp)
            val f = mediaFile(c)
            val orig = original(c.me, sp, album, f.name).takeIf { it.isFile } ?: fail(404, "This photo has no kept original", "no_original")
            moveFile(orig, f); forgetInfo(f)
            mapOf("ok" to true)
        }
        s.route("POST $base/rename/preview") { c ->
            val dir = folder(c.me, c.space, c.album); val file = mediaFile(c).name
            val wanted = wantedName(file, stemOf(c))
            val taken = wanted != file && File(dir, wanted).exists()
            mapOf("final_name" to wanted, "collision" to taken)
        }
        s.route("POST $base/rename") { c ->
            s.needContribute(c, c.space)
            mapOf("renamed" to (rename(c.me, c.space, c.album, c.file, stemOf(c)) ?: false))
        }
        s.route("GET $base/download", locked = false) { c -> Raw(file = mediaFile(c)) }
    }

    // ── bytes: thumbnails and files (run outside the server lock) ──
    private fun mediaRoutes() {
        val sizes = mapOf("sm" to 320, "m" to 800, "xl" to 1600, "full" to 0)
        s.route("GET thumbnail/{space}/{album}/{file}", locked = false) { c ->
            val f = mediaFile(c)
            val size = sizes[c.q["size"] ?: "m"] ?: fail(422, "size is sm, m, xl or full", "invalid_query")
            if (kindOf(f.name) == "video") return@route Raw(videoPoster(f.name), type = "image/jpeg")
            val o = info(f).orientation
            if (size == 0 && o == 1) return@route Raw(file = f)
            val cached = File(data, "cache/thumbs/" + sha256("${f.path}|${f.lastModified()}|${f.length()}|$size") + ".jpg")
            if (!cached.isFile) {
                val img = loadImage(f, size, o) ?: return@route Raw(file = f)
                cached.parentFile.mkdirs(); cached.writeBytes(encode(if (size > 0) scale(img, size) else img))
            }
            Raw(file = cached, type = "image/jpeg")
        }
        s.route("GET video-thumb/{space}/{album}/{file}", locked = false) { c ->
            Raw(videoPoster(mediaFile(c).name), type = "image/jpeg")
        }
        for (kind in listOf("video", "document", "audio", "gpx", "tour", "file")) s.route("GET $kind/{space}/{album}/{file}", locked = false) { c ->
            val file = c.file
            val f = runCatching { mediaFile(c.me, c.space, c.album, file) }
                .getOrElse { mediaFile(c.me, c.space, c.album, file.replace('+', ' ')) }
            Raw(file = f)
        }
    }

    // ── timeline, memories, search, stats, tours ──
    private fun timelineItems(u: User, sp: String): List<Obj> {
        val locked = HashMap<String, Boolean>()
        for ((a, d) in docs(u, sp)) for (e in d["elements"].objs()) (e["file"] as? String)?.let { f ->
            val key = "${owner(e, a)}/$f"; locked[key] = locked[key] == true || e["locked"] == true }
        return dirs(u, sp).flatMap { d -> files(d).filter { kindOf(it.name) == "photo" || kindOf(it.name) == "video" }.map { f ->
            val inf = infoOf(u, sp, d.name, f); val key = "${d.name}/${f.name}"
            LinkedHashMap<String, Any?>(mapOf("date" to inf.date, "date_source" to inf.dateSource, "space" to sp, "album" to d.name, "file" to f.name,
                "type" to kindOf(f.name), "referenced" to locked.containsKey(key), "folder" to if (d.name == "durchlauf") "durchlauf" else "album",
                "locked" to (locked[key] == true))).apply { putAll(mediaFields(u, sp, d.name, f)) }
        } }
    }

    fun memories(u: User, mmdd: String, limit: Int): Map<String, Any?> {
        val scope = when (u.data["memories_scope"]) { "personal" -> listOf("personal"); "all", "both" -> listOf("shared", "personal"); else -> listOf("shared") }
        val thisYear = LocalDate.now().year
        val seen = HashSet<String>()
        val hits = scope.flatMap { sp -> docs(u, sp).flatMap { (a, d) -> d["elements"].objs().filter { it["type"] == "photo" }.mapNotNull { e ->
            val file = e["file"] as? String ?: return@mapNotNull null
            val f = File(s.userDir(u, sp), "${owner(e, a)}/$file").takeIf { it.isFile && seen.add("$sp/${owner(e, a)}/$file") } ?: return@mapNotNull null
            val date = infoOf(u, sp, owner(e, a), f).date
            if (date.substring(5, 10) != mmdd || date.take(4).toInt() >= thisYear) null
            else date to mapOf("filename" to file, "album" to a, "thumbnail_url" to thumbPath(sp, owner(e, a), f, "m"), "location" to "",
                "time" to date.substring(11, 16), "id" to "$sp/$a/${e["id"]}")
        } } }
        val years = hits.groupBy { it.first.take(4).toInt() }.toSortedMap(reverseOrder()).map { (y, l) ->
            mapOf("year" to y, "years_ago" to thisYear - y, "photos" to l.sortedBy { it.first }.take(limit).map { it.second }, "total" to l.size) }
        return mapOf("date" to mmdd, "label" to "${mmdd.substring(3)}.${mmdd.take(2)}.", "years" to years, "total" to hits.size)
    }

    private fun search(u: User, q: String, space: String, limit: Int): Map<String, Any?> {
        val needle = q.trim().lowercase()
        if (needle.length < 2) fail(422, "The search needs at least 2 characters", "query_too_short")
        fun hits(t: String?) = t?.lowercase()?.windowed(needle.length)?.count { it == needle } ?: 0
        fun snippet(t: String): String { val i = t.lowercase().indexOf(needle).coerceAtLeast(0)
            return (if (i > 60) "…" else "") + t.substring(maxOf(0, i - 60), minOf(t.length, i + needle.length + 60)) + (if (i + needle.length + 60 < t.length) "…" else "") }
        val out = ArrayList<Map<String, Any?>>()
        for (sp in if (space == "all") listOf("shared", "personal") else listOf(space)) for ((a, d) in docs(u, sp)) {
            val m = d["meta"].obj() ?: LinkedHashMap(); val title = m["title"]?.toString() ?: a; val year = m["year"].num()?.toInt()
            fun add(type: String, text: String, score: Double, e: Obj?, photo: String?) = out.add(mapOf("type" to type, "space" to sp, "album" to a,
                "album_title" to title, "year" to year, "text" to text, "snippet" to snippet(text), "score" to score, "context_photo" to photo,
                "thumbnail" to m["thumbnail"], "element_id" to e?.get("id")?.toString(), "style" to e?.get("style")))
            if (hits(title) > 0 || hits(a) > 0) add("album", title, 10.0 * maxOf(hits(title), hits(a)), null, null)
            var photo: String? = null
            for (e in d["elements"].objs()) {
                if (e["type"] == "photo" && e["source_album"] == null) photo = e["file"] as? String
                val text = when (e["type"]) { "text" -> e["text"]; "link" -> listOf(e["title"], e["label"], e["text"], e["url"]).filterNotNull().joinToString(" · ")
                    else -> e["note"] }?.toString() ?: continue
                val n = hits(text)
                if (n > 0) add(if (e["type"] == "link") "link" else "text", text, n + (if (e["style"] == "heading") 2.0 else 0.0), e,
                    if (e["type"] == "photo") e["file"] as? String else photo)
            }
        }
        val sorted = out.sortedByDescending { it["score"] as Double }
        return mapOf("query" to q, "results" to sorted.take(limit), "count" to minOf(limit, sorted.size), "total" to sorted.size)
    }

    private fun stats(u: User, spaces: List<String>): Map<String, Any?> {
        val mb = 1024.0 * 1024.0
        val perYear = sortedMapOf<String, Long>(); val perMonth = sortedMapOf<String, Long>(); val seasons = linkedMapOf("spring" to 0L, "summer" to 0L, "autumn" to 0L, "winter" to 0L)
        val weekday = (0..6).associate { "$it" to 0L }.toMutableMap(); val hour = (0..23).associate { "$it" to 0L }.toMutableMap()
        val devices = sortedMapOf<String, Long>(); val gps = HashMap<String, Long>(); val size = sortedMapOf<String, Double>()
        val perYearMonth = sortedMapOf<String, MutableMap<String, Long>>(); val albums = ArrayList<Map<String, Any?>>()
        var total = 0L; var bytes = 0L
        for (sp in spaces) for (d in dirs(u, sp)) {
            var n = 0L; var b = 0L
            for (f in files(d).filter { kindOf(it.name) == "photo" }) {
                val inf = infoOf(u, sp, d.name, f); val t = LocalDateTime.parse(inf.date); val y = "${t.year}"
                n++; b += f.length()
                perYear.merge(y, 1, Long::plus); perMonth.merge("${t.monthValue}", 1, Long::plus)
                seasons.merge(when (t.monthValue) { 3, 4, 5 -> "spring"; 6, 7, 8 -> "summer"; 9, 10, 11 -> "autumn"; else -> "winter" }, 1, Long::plus)
                weekday.merge("${t.dayOfWeek.value - 1}", 1, Long::plus); hour.merge("${t.hour}", 1, Long::plus)
                inf.model?.let { devices.merge(it, 1, Long::plus) }
                if (inf.lat != null) gps.merge(y, 1, Long::plus)
                size.merge(y, f.length() / mb, Double::plus)
                perYearMonth.getOrPut(y) { sortedMapOf() }.merge("${t.monthValue}", 1, Long::plus)
            }
            total += n; bytes += b
            if (n > 0) albums += mapOf("name" to d.name, "photo_count" to n, "total_size_mb" to round2(b / mb))
        }
        return mapOf("total_photos" to total, "total_size_mb" to round2(bytes / mb), "photos_per_year" to perYear, "photos_per_month" to perMonth,
            "season_counts" to seasons, "weekday_counts" to weekday, "hour_counts" to hour, "devices" to devices,
            "gps_coverage_pct" to perYear.mapValues { (y, n) -> round2(100.0 * (gps[y] ?: 0) / n) }, "total_size_mb_per_year" to size.mapValues { round2(it.value) },
            "photos_per_year_month" to perYearMonth, "avg_filesize_mb_per_year" to size.mapValues { (y, v) -> round2(v / perYear[y]!!) },
            "albums_summary" to albums, "spaces" to spaces)
    }
    private fun round2(v: Double) = Math.round(v * 100) / 100.0

    private fun textStats(u: User, sp: String): Map<String, Any?> {
        val styles = sortedMapOf<String, Long>(); val perYear = sortedMapOf<String, MutableMap<String, Long>>(); val albums = ArrayList<Map<String, Any?>>()
        var elements = 0L; var wordCount = 0L; var chars = 0L
        for ((a, d) in docs(u, sp)) {
            val texts = d["elements"].objs().filter { it["type"] == "text" }
            val w = texts.sumOf { e -> e["text"].toString().split(Regex("[^\\p{L}\\p{N}]+")).count { it.isNotEmpty() }.toLong() }
            texts.forEach { styles.merge(it["style"]?.toString() ?: "text", 1, Long::plus); chars += it["text"].toString().length }
            elements += texts.size; wordCount += w
            val year = d["meta"].obj()?.get("year").num()?.toInt()
            perYear.getOrPut("${year ?: 0}") { linkedMapOf("elements" to 0L, "words" to 0L) }.apply { merge("elements", texts.size.toLong(), Long::plus); merge("words", w, Long::plus) }
            val photos = d["elements"].objs().count { it["type"] == "photo" }.toLong()
            if (texts.isNotEmpty()) albums += mapOf("album" to a, "title" to (d["meta"].obj()?.get("title") ?: a), "year" to year, "elements" to texts.size.toLong(),
                "words" to w, "photos" to photos, "score" to round2(w.toDouble() / (photos + 1)))
        }
        val years = perYear.keys.filter { it != "0" }
        return mapOf("total_text_elements" to elements, "total_words" to wordCount, "total_chars" to chars, "total_albums_with_text" to albums.size.toLong(),
            "style_counts" to styles, "per_year" to perYear, "top_by_text" to albums.sortedByDescending { it["words"] as Long }.take(10),
            "top_by_score" to albums.sortedByDescending { it["score"] as Double }.take(10), "total_posts" to elements,
            "avg_words_per_post" to if (elements > 0) round2(wordCount.toDouble() / elements) else 0.0, "range" to listOf(years.firstOrNull(), years.lastOrNull()))
    }

    private val tourCache = ConcurrentHashMap<String, Pair<Long, Map<String, Any?>>>()
    private fun tour(f: File): Map<String, Any?> = tourCache[f.path]?.takeIf { it.first == f.lastModified() }?.second ?: run {
        val t = runCatching { readGpx(f) }.getOrNull()
        val times = t?.fixes?.mapNotNull { it.t }.orEmpty(); val hr = t?.fixes?.mapNotNull { it.hr }.orEmpty()
        val km = t?.let { pathLength(it.fixes) / 1000 }; val secs = if (times.size > 1) times.last() - times.first() else null
        val sport = t?.type?.lowercase() ?: if (km != null && secs != null && secs > 0) (km / (secs / 3600.0)).let { v -> if (v < 7) "hike" else if (v < 16) "run" else "bike" } else ""
        mapOf("filename" to f.name, "date" to (t?.time?.let { java.time.Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()).toLocalDate().toString() } ?: f.name.take(10)),
            "label" to (t?.name ?: f.nameWithoutExtension), "sport" to sport, "dist" to km?.let { round2(it) },
            "duration" to secs?.let { "${it / 3600}h ${it % 3600 / 60}min" }, "hr_avg" to hr.takeIf { it.isNotEmpty() }?.average()?.roundToInt(),
            "hr_max" to hr.maxOrNull(), "size_kb" to round2(f.length() / 1024.0)).also { tourCache[f.path] = f.lastModified() to it }
    }

    private fun overviewRoutes() {
        s.route("GET timeline") { c ->
            val folders = c.q["folder"]?.split(',')?.map { it.trim() }?.toSet()
            val ref = c.q["referenced"]?.let { it == "true" || it == "1" }
            val items = (c.q["space"]?.let { listOf(it) } ?: listOf("shared", "personal")).flatMap { timelineItems(c.me, it) }
                .filter { (folders == null || it["folder"] in folders) && (ref == null || it["referenced"] == ref) }
                .sortedWith(compareByDescending<Obj> { it["date"] as String }.thenBy { it["file"] as String })
            val from = c.q["cursor"]?.toIntOrNull() ?: 0; val limit = (c.q["limit"]?.toIntOrNull() ?: 200).coerceIn(1, 5000)
            val page = items.drop(from).take(limit)
            mapOf("items" to page, "count" to page.size, "total" to items.size, "next_cursor" to (from + limit).takeIf { it < items.size }?.toString())
        }
        s.route("GET memories") { c ->
            val date = c.q["date"] ?: LocalDate.now().toString().substring(5)
            if (!Regex("""\d\d-\d\d""").matches(date)) fail(422, "date is MM-DD", "invalid_query")
            memories(c.me, date, c.q["limit"]?.toIntOrNull() ?: 6)
        }
        s.route("GET search") { c -> search(c.me, c.q["q"] ?: "", c.q["space"] ?: "all", c.q["limit"]?.toIntOrNull() ?: 50) }
        s.route("GET stats", locked = false) { c ->
            val spaces = when (val sp = c.q["space"] ?: "both") { "both", "all" -> listOf("shared", "personal"); else -> listOf(sp).also { s.userDir(c.me, sp) } }
            val key = "${c.me.name}/$spaces"; val u = c.me
            val job = statsJobs.computeIfAbsent(key) { pool.submit(Callable { stats(u, spaces) }) }
            try { job.get(3, TimeUnit.SECONDS).also { statsJobs.remove(key) } }
            catch (e: TimeoutException) { Raw("{\"detail\":\"The photos are still being counted\"}".toByteArray(), type = "application/json", status = 202) }
            catch (e: java.util.concurrent.ExecutionException) { statsJobs.remove(key); throw e.cause ?: e }
        }
        s.route("GET stats/text") { c ->
            when (val sp = c.q["space"] ?: "both") { "both", "all" -> listOf("shared", "personal"); else -> listOf(sp) }.associateWith { textStats(c.me, it) }
        }
        val tours = File(data, "tours")
        s.route("GET tours") { mapOf("tours" to tours.listFiles { f -> f.name.lowercase().endsWith(".gpx") }.orEmpty().sortedByDescending { it.name }.map { tour(it) }) }
        s.route("GET tours/{filename}") { c -> Raw(file = File(tours, name(c.file)).takeIf { it.isFile } ?: fail(404, "Tour not found", "tour_not_found")) }
        s.route("POST tours/copy") { c ->
            val sp = c.s("space"); s.needContribute(c, sp)
            val src = File(tours, name(c.s("filename"))).takeIf { it.isFile } ?: fail(404, "Tour not found", "tour_not_found")
            val target = File(folder(c.me, sp, c.s("album")), src.name)
            if (target.exists()) fail(409, "The tour is in the album already", "exists")
            Files.copy(src.toPath(), target.toPath()); mapOf("ok" to true)
        }
        s.route("GET gpx-files/{space}/{album}") { c ->
            mapOf("files" to files(folder(c.me, c.space, c.album)).filter { kindOf(it.name) == "tour" }.map { it.name })
        }
    }

    fun routes() { albumRoutes(); photoRoutes(); mediaRoutes(); overviewRoutes() }
}
