// Media work of the replacement server (StubServer.kt): what a file is, its date, camera and GPS
// (EXIF read with metadata-extractor), thumbnails and photo edits with javax.imageio, a drawn poster
// for videos (no frame extraction here), and GPX tracks read for tours and trails.
package de.mivano.mpd.stub

import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.Metadata
import com.drew.metadata.exif.*
import com.drew.metadata.mov.QuickTimeDirectory
import com.drew.metadata.mp4.Mp4Directory
import java.awt.*
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.*
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.*

private val PHOTO = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "tif", "tiff")
private val VIDEO = setOf("mp4", "m4v", "mov", "avi", "mkv", "webm", "3gp")
private val DOCUMENT = setOf("pdf", "txt", "md")
private val AUDIO = setOf("mp3", "m4a", "aac", "wav", "ogg", "opus", "flac")
/** Formats javax.imageio reads and writes, so they can be edited. */
val EDITABLE = setOf("jpg", "jpeg", "png", "gif", "bmp")

fun ext(name: String) = name.substringAfterLast('.', "").lowercase()

/** The album element type of a file name, or null for files an album does not hold. */
fun kindOf(name: String): String? = when (ext(name)) {
    in PHOTO -> "photo"; in VIDEO -> "video"; in DOCUMENT -> "document"; in AUDIO -> "audio"; "gpx" -> "tour"; else -> null
}

/** What the server knows of one media file. [date] is sortable local time `YYYY-MM-DDTHH:MM:SS`. */
class Info(val stamp: String, val date: String, val dateSource: String, val make: String?, val model: String?,
           val lat: Double?, val lon: Double?, val alt: Double?, val width: Int?, val height: Int?, val orientation: Int)

private val infoCache = ConcurrentHashMap<String, Info>()
fun forgetInfo(f: File) { infoCache.remove(f.path) }

private fun meta(f: File): Metadata? = runCatching { ImageMetadataReader.readMetadata(f) }.getOrNull()
private val EXIF_DATE = Regex("""(\d{4}):(\d\d):(\d\d) (\d\d):(\d\d):(\d\d)""")
private val NAME_DATE = Regex("""^(\d{4})-(\d\d)-(\d\d)_(\d\d)-(\d\d)-(\d\d)""")
fun exifToIso(s: String?): String? = s?.let { EXIF_DATE.find(it) }?.destructured
    ?.let { (y, mo, d, h, mi, se) -> "$y-$mo-${d}T$h:$mi:$se" }?.takeIf { !it.startsWith("0000") }
fun isoToExif(s: String) = s.take(10).replace('-', ':') + " " + s.drop(11).take(8)

/** Date (EXIF, else the file name `YYYY-MM-DD_HH-MM-SS…`, else the file time), camera, GPS and size of [f];
 *  [metaFile] is where its metadata stands (the original of an edited photo). Cached by file time. */
fun info(f: File, metaFile: File = f): Info {
    val stamp = "${f.lastModified()}/${f.length()}/${metaFile.path}"
    infoCache[f.path]?.takeIf { it.stamp == stamp }?.let { return it }
    val m = meta(metaFile)
    val own = if (metaFile == f) m else meta(f)
    val ifd0 = m?.getFirstDirectoryOfType(ExifIFD0Directory::class.java)
    val sub = m?.getFirstDirectoryOfType(ExifSubIFDDirectory::class.java)
    val gps = m?.getFirstDirectoryOfType(GpsDirectory::class.java)
    val video = (m?.getFirstDirectoryOfType(Mp4Directory::class.java)?.getDate(Mp4Directory.TAG_CREATION_TIME)
        ?: m?.getFirstDirectoryOfType(QuickTimeDirectory::class.java)?.getDate(QuickTimeDirectory.TAG_CREATION_TIME))
        ?.takeIf { it.time > 0 }?.let { LocalDateTime.ofInstant(it.toInstant(), ZoneId.systemDefault()).withNano(0).toString() }
    val exif = exifToIso(sub?.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL) ?: ifd0?.getString(ExifIFD0Directory.TAG_DATETIME))
    val named = NAME_DATE.find(f.name)?.destructured?.let { (y, mo, d, h, mi, s) -> "$y-$mo-${d}T$h:$mi:$s" }
    val (date, source) = when {
        exif != null -> exif to "exif"
        video != null -> video to "metadata"
        named != null -> named to "filename"
        else -> LocalDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault()).withNano(0).toString() to "mtime"
    }
    val geo = gps?.geoLocation?.takeIf { !it.isZero }
    val alt = gps?.getRational(GpsDirectory.TAG_ALTITUDE)?.toDouble()?.let { if (gps.getInteger(GpsDirectory.TAG_ALTITUDE_REF) == 1) -it else it }
    val orientation = own?.getFirstDirectoryOfType(ExifIFD0Directory::class.java)?.getInteger(ExifIFD0Directory.TAG_ORIENTATION) ?: 1
    var (w, h) = imageSize(f) ?: own?.directories?.flatMap { d -> d.tags.filter { it.tagName in setOf("Image Width", "Width") }
        .mapNotNull { d.getInteger(it.tagType) } }?.firstOrNull().let { wi ->
        wi to own?.directories?.flatMap { d -> d.tags.filter { it.tagName in setOf("Image Height", "Height") }
            .mapNotNull { d.getInteger(it.tagType) } }?.firstOrNull() }
    if (orientation >= 5) { val t = w; w = h; h = t }
    return Info(stamp, date, source, ifd0?.getString(ExifIFD0Directory.TAG_MAKE)?.trim(), ifd0?.getString(ExifIFD0Directory.TAG_MODEL)?.trim(),
        geo?.latitude, geo?.longitude, alt, w, h, orientation).also { infoCache[f.path] = it }
}

/** The EXIF fields the client shows (ExifData), read from [metaFile]. */
fun exifView(metaFile: File): Obj {
    val m = meta(metaFile) ?: return linkedMapOf("error" to "No metadata can be read from ${metaFile.name}")
    val ifd0 = m.getFirstDirectoryOfType(ExifIFD0Directory::class.java)
    val sub = m.getFirstDirectoryOfType(ExifSubIFDDirectory::class.java)
    val gps = m.getFirstDirectoryOfType(GpsDirectory::class.java)
    val geo = gps?.geoLocation?.takeIf { !it.isZero }
    val info = info(metaFile)
    return linkedMapOf(
        "datetime" to info.date.takeIf { info.dateSource == "exif" || info.dateSource == "metadata" }?.let { isoToExif(it) },
        "camera" to if (info.make == null && info.model == null) null else mapOf("make" to info.make, "model" to info.model),
        "lens" to sub?.getString(ExifSubIFDDirectory.TAG_LENS_MODEL),
        "settings" to sub?.let { s -> mapOf("focal_length" to s.getDescription(ExifSubIFDDirectory.TAG_FOCAL_LENGTH),
            "aperture" to s.getDescription(ExifSubIFDDirectory.TAG_FNUMBER), "shutter_speed" to s.getDescription(ExifSubIFDDirectory.TAG_EXPOSURE_TIME),
            "iso" to s.getInteger(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT)).takeIf { v -> v.values.any { it != null } } },
        "gps" to geo?.let { mapOf("lat" to it.latitude, "lon" to it.longitude, "altitude" to info.alt?.roundToInt()) },
        "description" to ifd0?.getString(ExifIFD0Directory.TAG_IMAGE_DESCRIPTION)?.trim()?.takeIf { it.isNotEmpty() },
    )
}

private fun imageSize(f: File): Pair<Int, Int>? = if (ext(f.name) !in EDITABLE) null else runCatching {
    ImageIO.createImageInputStream(f).use { s ->
        val r = ImageIO.getImageReaders(s).next()
        try { r.input = s; r.getWidth(0) to r.getHeight(0) } finally { r.dispose() }
    }
}.getOrNull()

/** Reads [f] through javax.imageio, subsampled so that its long side stays near [max] (0 = full size),
 *  turned upright by [orientation]; null when imageio cannot read the format. */
fun loadImage(f: File, max: Int = 0, orientation: Int = 1): BufferedImage? = runCatching {
    ImageIO.createImageInputStream(f).use { s ->
        val r = ImageIO.getImageReaders(s).takeIf { it.hasNext() }?.next() ?: return null
        try {
            r.input = s
            val p = r.defaultReadParam
            val step = if (max > 0) max(1, max(r.getWidth(0), r.getHeight(0)) / (2 * max)) else 1
            if (step > 1) p.setSourceSubsampling(step, step, 0, 0)
            orient(rgb(r.read(0, p)), orientation)
        } finally { r.dispose() }
    }
}.getOrNull()

fun rgb(src: BufferedImage): BufferedImage = if (src.type == BufferedImage.TYPE_INT_RGB) src else
    BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_RGB).also { val g = it.createGraphics(); g.color = Color.WHITE
        g.fillRect(0, 0, src.width, src.height); g.drawImage(src, 0, 0, null); g.dispose() }

/** Applies an EXIF orientation (2…8) to the pixels. */
fun orient(src: BufferedImage, o: Int): BufferedImage {
    if (o !in 2..8) return src
    val w = src.width; val h = src.height
    val out = if (o >= 5) BufferedImage(h, w, BufferedImage.TYPE_INT_RGB) else BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val px = src.getRGB(0, 0, w, h, null, 0, w); val ow = out.width; val oh = out.height; val dst = IntArray(ow * oh)
    for (y in 0 until oh) for (x in 0 until ow) dst[y * ow + x] = px[when (o) {
        2 -> y * w + (w - 1 - x); 3 -> (h - 1 - y) * w + (w - 1 - x); 4 -> (h - 1 - y) * w + x; 5 -> x * w + y
        6 -> (h - 1 - x) * w + y; 7 -> (h - 1 - x) * w + (w - 1 - y); else -> x * w + (w - 1 - y)
    }]
    out.setRGB(0, 0, ow, oh, dst, 0, ow)
    return out
}

fun scale(src: BufferedImage, max: Int): BufferedImage {
    val f = max.toDouble() / max(src.width, src.height)
    if (f >= 1.0) return src
    val out = BufferedImage(max(1, (src.width * f).roundToInt()), max(1, (src.height * f).roundToInt()), BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    g.drawImage(src, 0, 0, out.width, out.height, null); g.dispose()
    return out
}

fun encode(img: BufferedImage, format: String = "jpg"): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(img, if (format == "jpeg") "jpg" else format, it) }.toByteArray()

/** A drawn poster standing in for a video frame: the file name on a dark ground with a play sign. */
fun videoPoster(name: String): ByteArray {
    val img = BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = Color(40, 44, 52); g.fillRect(0, 0, 640, 360)
    g.color = Color(230, 230, 230); g.fillPolygon(intArrayOf(290, 290, 360), intArrayOf(140, 220, 180), 3)
    runCatching { g.font = Font(Font.SANS_SERIF, Font.PLAIN, 18); g.drawString(name, 20, 330) }; g.dispose()
    return encode(img)
}

/** Applies PhotoEditParams (rotation, flips, straighten, crop, brightness, contrast, saturation) to the pixels. */
fun applyEdit(src: BufferedImage, e: Obj): BufferedImage {
    var img = src
    // Mirrored first, then turned, as the editor shows it (cropPreviewBitmap).
    if (e["flip"] == true) img = orient(img, 2)
    if (e["flip_v"] == true) img = orient(img, 4)
    when (((e["rotation"].num() ?: 0.0).roundToInt() % 360 + 360) % 360) { 90 -> img = orient(img, 6); 180 -> img = orient(img, 3); 270 -> img = orient(img, 8) }
    val a = Math.toRadians(e["straighten"].num() ?: 0.0)
    if (a != 0.0) {
        val w = img.width.toDouble(); val h = img.height.toDouble()
        val s = max(cos(abs(a)) + sin(abs(a)) * h / w, cos(abs(a)) + sin(abs(a)) * w / h)
        val out = BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.translate(w / 2, h / 2); g.rotate(a); g.scale(s, s); g.translate(-w / 2, -h / 2); g.drawImage(img, 0, 0, null); g.dispose()
        img = out
    }
    e["crop"].obj()?.let { c ->
        val x = ((c["x"].num() ?: 0.0) * img.width).toInt().coerceIn(0, img.width - 1)
        val y = ((c["y"].num() ?: 0.0) * img.height).toInt().coerceIn(0, img.height - 1)
        val w = ((c["w"].num() ?: 1.0) * img.width).roundToInt().coerceIn(1, img.width - x)
        val h = ((c["h"].num() ?: 1.0) * img.height).roundToInt().coerceIn(1, img.height - y)
        img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, w, h, img.getRGB(x, y, w, h, null, 0, w), 0, w) }
    }
    // As the editor's preview (colorFilter): saturation, contrast around 127.5, then brightness as a scale.
    val b = (100 + (e["brightness"].num() ?: 0.0)) / 100; val ct = (100 + (e["contrast"].num() ?: 0.0)) / 100
    val sat = (100 + (e["saturation"].num() ?: 0.0)) / 100
    if (b != 1.0 || ct != 1.0 || sat != 1.0) {
        val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
        fun tone(v: Double) = (((v - 127.5) * ct + 127.5) * b).roundToInt().coerceIn(0, 255)
        fun sat(v: Int, gray: Double) = gray + (v - gray) * sat
        for (i in px.indices) {
            val r = px[i] shr 16 and 255; val g = px[i] shr 8 and 255; val bl = px[i] and 255
            val gray = 0.213 * r + 0.715 * g + 0.072 * bl
            px[i] = (tone(sat(r, gray)) shl 16) or (tone(sat(g, gray)) shl 8) or tone(sat(bl, gray))
        }
        img.setRGB(0, 0, img.width, img.height, px, 0, img.width)
    }
    return img
}

// ── GPX ──
class Fix(val t: Long?, val lat: Double, val lon: Double, val ele: Double? = null, val hr: Int? = null)
class Track(val name: String?, val type: String?, val time: Long?, val fixes: List<Fix>)

private fun gpxTime(s: String?): Long? = s?.trim()?.let { v -> runCatching { OffsetDateTime.parse(v).toEpochSecond() }
    .getOrElse { runCatching { LocalDateTime.parse(v).toEpochSecond(ZoneOffset.UTC) }.getOrNull() } }

fun readGpx(f: File): Track {
    val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(f)
    fun first(el: org.w3c.dom.Element, tag: String) = el.getElementsByTagNameNS("*", tag).item(0)?.textContent?.trim()
    val pts = doc.getElementsByTagNameNS("*", "trkpt")
    val fixes = (0 until pts.length).mapNotNull { i ->
        val e = pts.item(i) as org.w3c.dom.Element
        val lat = e.getAttribute("lat").toDoubleOrNull(); val lon = e.getAttribute("lon").toDoubleOrNull()
        if (lat == null || lon == null) null
        else Fix(gpxTime(first(e, "time")), lat, lon, first(e, "ele")?.toDoubleOrNull(), first(e, "hr")?.toDoubleOrNull()?.roundToInt())
    }
    val root = doc.documentElement
    val trk = root.getElementsByTagNameNS("*", "trk").item(0) as? org.w3c.dom.Element
    val meta = root.getElementsByTagNameNS("*", "metadata").item(0) as? org.w3c.dom.Element
    return Track(trk?.let { first(it, "name") } ?: meta?.let { first(it, "name") }, trk?.let { first(it, "type") },
        meta?.let { gpxTime(first(it, "time")) } ?: fixes.firstNotNullOfOrNull { it.t }, fixes)
}

fun gpxText(name: String, fixes: List<Fix>): String = buildString {
    append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"mpd-stub\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
    append("<trk><name>").append(name.replace("&", "&amp;").replace("<", "&lt;")).append("</name><trkseg>\n")
    for (p in fixes) {
        append("<trkpt lat=\"${p.lat}\" lon=\"${p.lon}\">")
        p.ele?.let { append("<ele>$it</ele>") }
        p.t?.let { append("<time>${Instant.ofEpochSecond(it)}</time>") }
        append("</trkpt>\n")
    }
    append("</trkseg></trk>\n</gpx>\n")
}

/** Distance in metres. */
fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
}

fun pathLength(fixes: List<Fix>) = fixes.zipWithNext { a, b -> haversine(a.lat, a.lon, b.lat, b.lon) }.sum()
