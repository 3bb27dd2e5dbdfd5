/*
 * Renders a draggable, zoomable Web Mercator tile map in Compose. Tiles come through a shared Coil
 * image loader whose OkHttp client adds a User-Agent header and whose disk cache holds up to 256
 * MiB. KachelKarte reads centre and zoom from zustand and turns them into the world-pixel origin
 * left/top of the view. It uses one projection, tile coordinate × 256 − origin, for tiles, lines,
 * colour pins, thumbnail pins, the caller's drawing hook and pin hit tests. Gestures write back
 * only through zustand.setze, so each pan or zoom redraws the view from the new state, with tiles
 * at the bottom, then the canvas, thumbnail pins and the source badge.
 */
package de.mivano.mpd.ui.karte

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.ImageLoader
import coil3.Uri
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.disk.DiskCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import okio.Path.Companion.toOkioPath

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** HTTP-Client für die Kachel-Server; setzt einen eigenen User-Agent. */
private val kachelClient: OkHttpClient by lazy {
    // Built on first access and shared by every loader from rememberKachelLoader. The interceptor
    // rebuilds each outgoing request so every tile fetch carries the same User-Agent header,
    // replacing any value already set.
    OkHttpClient.Builder()
        .addInterceptor(Interceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", "MyPhotoDiary (https://kacheln.example)")
                    .build(),
            )
        })
        .build()
}

/** Kachel-Loader mit eigenem HTTP-Client und Festplatten-Cache, gemerkt. */
@Composable
fun rememberKachelLoader(): ImageLoader {
    // Read outside remember because remember's calculation block cannot read composition locals.
    val ctx = LocalPlatformContext.current
    // Has no keys, so the loader and its cache setup are built once per call site and reused
    // across recompositions.
    return remember {
        // The OkHttp fetcher is registered for Coil Uri models, so tile URLs are fetched through
        // kachelClient.
        ImageLoader.Builder(ctx)
            .components { add(OkHttpNetworkFetcherFactory(callFactory = { kachelClient }), Uri::class) }
            .diskCache {
                // The cache folder is created before the cache is opened on it.
                val ordner = kachelCacheOrdner(ctx).apply { mkdirs() }
                // The size limit is 256 × 1024 × 1024 = 268,435,456 bytes.
                DiskCache.Builder().directory(ordner.toOkioPath())
                    .maxSizeBytes(256L * 1024 * 1024)
                    .build()
            }
            .build()
    }
}

/** Slippy-Kartenansicht: Kachel-Ebene + Gesten + Pin-Tap. */
@Composable
fun KachelKarte(
    zustand: KartenZustand,
    ebene: KachelEbene,
    modifier: Modifier = Modifier,
    interaktiv: Boolean = true,
    pins: List<KartenPin> = emptyList(),
    linien: List<KartenLinie> = emptyList(),
    onTap: ((GeoPunkt) -> Unit)? = null,
    onPinTap: ((KartenPin) -> Unit)? = null,
    /** Lädt Pin-Thumbnails (erwartet Pin.bildUrl); null → Pins mit Bild werden nicht gezeigt. */
    imageLoader: ImageLoader? = null,
    /** Freies Zeichnen über der Karte; erhält den Projektor. */
    zeichne: (DrawScope.((GeoPunkt) -> Offset) -> Unit)? = null,
) {
    // Tiles always use this loader, and the imageLoader parameter is used only for pin thumbnails.
    val loader = rememberKachelLoader()
    val density = LocalDensity.current
    // tilePx is in physical pixels, and tileDp converts it so each tile occupies exactly 256
    // pixels at any density, e.g. 128 dp at density 2.
    val tilePx = 256f
    val tileDp = with(density) { tilePx.toDp() }
    val messer = rememberTextMeasurer()

    BoxWithConstraints(
        modifier = modifier.clipToBounds().background(Color(0xFF2A2A2A)),
    ) {
        // This is the pixel size of the available area, and all projection math below is in
        // pixels.
        val wPx = constraints.maxWidth
        val hPx = constraints.maxHeight
        // An out-of-range zoom is clamped only for drawing here, and zustand keeps its own value
        // until a gesture calls setze.
        val z = zustand.zoom.coerceIn(1, ebene.maxZoom)
        // There are n tiles per axis at zoom z, e.g. z = 3 gives 8 × 8 tiles.
        val n = 1 shl z
        val zentrumX = WebMercator.xTile(zustand.lon, z) * tilePx
        val zentrumY = WebMercator.yTile(zustand.lat, z) * tilePx
        // left and top are the world-pixel coordinates of the view's top-left corner. For example,
        // centre x 1000 in an 800 px wide view gives left 600, and any world point lands on screen
        // at worldX − left.
        val left = zentrumX - wPx / 2.0
        val top = zentrumY - hPx / 2.0

        // Bildschirmpunkt → geografischer Ort bei der aktuellen Zoomstufe
        fun zumOrt(o: Offset) = GeoPunkt(
            WebMercator.lat((top + o.y) / tilePx, z),
            WebMercator.lon((left + o.x) / tilePx, z),
        )

        // Zoomt um delta Stufen; der Ort unter o bleibt an seiner Bildschirmposition.
        fun zoomBei(o: Offset, delta: Int) {
            // The zoom is clamped to the same range as z, and at a limit nothing changes.
            val neu = (z + delta).coerceIn(1, ebene.maxZoom)
            if (neu == z) return
            val ort = zumOrt(o)
            // The point's world pixel at the new zoom, minus its offset from the view centre,
            // gives the new centre. For example, o.x 600 in an 800 px view is 200 px right of
            // centre, so the new centre lies 200 px left of the point.
            val ox = WebMercator.xTile(ort.lon, neu) * tilePx - (o.x - wPx / 2.0)
            val oy = WebMercator.yTile(ort.lat, neu) * tilePx - (o.y - hPx / 2.0)
            zustand.setze(
                WebMercator.lat(oy / tilePx, neu),
                WebMercator.lon(ox / tilePx, neu),
                neu,
            )
        }

        // With interaktiv false there is no scroll, drag or tap handling at all, including pin hit
        // tests. Thumbnail clickables are still added below whenever onPinTap is set.
        val gesten = if (!interaktiv) Modifier else Modifier
            // Mausrad-Zoom unter dem Cursor
            .pointerInput(z, wPx, hPx, zustand.lat, zustand.lon) {
                // The keys restart this loop whenever zoom, size or centre change, so the captured
                // zoomBei always works with the current z, left and top.
                awaitPointerEventScope {
                    while (true) {
                        val ev = awaitPointerEvent()
                        // Only scroll events are handled; other events are left unconsumed for the
                        // drag and tap detectors that follow.
                        if (ev.type == PointerEventType.Scroll) {
                            val change = ev.changes.firstOrNull() ?: continue
                            val dy = change.scrollDelta.y
                            if (dy != 0f) {
                                // Each scroll event zooms by exactly one level, whatever its
                                // magnitude, and negative dy (wheel up) zooms in.
                                zoomBei(change.position, if (dy < 0) 1 else -1)
                                change.consume()
                            }
                        }
                    }
                }
            }
            .pointerInput(z, wPx, hPx) {
                // The keys omit the centre, so this detector is not restarted while the drag moves
                // it, and it reads zustand live instead. Subtracting drag shifts the centre
                // against the finger, so the map follows it: a drag.x of 10 px moves the centre 10
                // world pixels west.
                detectDragGestures { change, drag ->
                    change.consume()
                    // Each delta moves the centre as it is now, not as it was when the drag began.
                    val lat = WebMercator.lat((WebMercator.yTile(zustand.lat, z) * tilePx - drag.y) / tilePx, z)
                    val lon = WebMercator.lon((WebMercator.xTile(zustand.lon, z) * tilePx - drag.x) / tilePx, z)
                    zustand.setze(lat, lon)
                }
            }
            .pointerInput(z, wPx, hPx, zustand.lat, zustand.lon, pins) {
                // The keys include pins and the centre, so hit tests use the current pin list and
                // the current left and top.
                detectTapGestures(
                    onDoubleTap = { screen -> zoomBei(screen, 1) },
                    onTap = { screen ->
                        val treffer = pins.lastOrNull { pin ->
                            val p = Offset(
                                (WebMercator.xTile(pin.lon, z) * tilePx - left).toFloat(),
                                (WebMercator.yTile(pin.lat, z) * tilePx - top).toFloat(),
                            )
                            (p - screen).getDistance() <= with(density) { (pin.radiusDp + 4).dp.toPx() }
                        }
                        if (treffer != null && onPinTap != null) {
                            // treffer is the last matching pin in list order, i.e. the one drawn
                            // on top. A hit counts within radiusDp plus 4 dp of the pin's
                            // projected point, and thumbnail pins are tested the same way.
                            onPinTap(treffer)
                        } else {
                            // A missed tap, or any tap while onPinTap is null, reports the
                            // geographic point under the finger.
                            onTap?.invoke(zumOrt(screen))
                        }
                    },
                )
            }

        // This is the visible tile range; e.g. left 600 and width 800 give columns floor(2.34) = 2
        // to floor(5.47) = 5. Columns are not clamped because they wrap below. Rows are clamped to
        // 0..n−1, so the grey background shows beyond them.
        val tx0 = floor(left / tilePx).toInt()
        val tx1 = floor((left + wPx) / tilePx).toInt()
        val ty0 = max(0, floor(top / tilePx).toInt())
        val ty1 = min(n - 1, floor((top + hPx) / tilePx).toInt())

        Box(Modifier.fillMaxSize().then(gesten)) {
            // Kacheln: absolut positioniert, der x-Index läuft um die Welt herum.
            for (ty in ty0..ty1) for (tx in tx0..tx1) {
                // This wraps any column into 0..n−1, negatives included: with n = 4, tx = −1 gives
                // 3 and tx = 5 gives 1. The tile is still placed at its unwrapped tx, so copies of
                // the world sit side by side.
                val wx = ((tx % n) + n) % n
                val url = ebene.url(z, wx, ty)
                // The offset lambda is applied during layout. It is remembered per tile and
                // rebuilt when left or top change, so panning moves tiles to their new positions.
                val offset: Density.() -> IntOffset = remember(tx, ty, left, top) {
                    { IntOffset((tx * tilePx - left).roundToInt(), (ty * tilePx - top).roundToInt()) }
                }
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    imageLoader = loader,
                    modifier = Modifier.offset(offset).size(tileDp),
                )
            }
            // Pins + freies Zeichnen über der Kachel-Schicht
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Linien unter den Pins
                for (linie in linien) {
                    // A path needs at least two points, so shorter lines are skipped.
                    if (linie.punkte.size < 2) continue
                    val weg = Path()
                    linie.punkte.forEachIndexed { i, geo ->
                        val px = (WebMercator.xTile(geo.lon, z) * tilePx - left).toFloat()
                        val py = (WebMercator.yTile(geo.lat, z) * tilePx - top).toFloat()
                        // Each point uses the tile projection, and the first point starts the
                        // path.
                        if (i == 0) weg.moveTo(px, py) else weg.lineTo(px, py)
                    }
                    drawPath(
                        weg,
                        linie.farbe,
                        style = Stroke(
                            width = linie.breiteDp.dp.toPx(),
                            cap = StrokeCap.Round,
                        ),
                    )
                }
                for (pin in pins) {
                    // Pins MIT Thumbnail zeichnet die Overlay-Schicht als
                    // Bild-Marker; hier nur reine Farb-Pins.
                    if (pin.bildUrl != null) continue
                    val px = (WebMercator.xTile(pin.lon, z) * tilePx - left).toFloat()
                    val py = (WebMercator.yTile(pin.lat, z) * tilePx - top).toFloat()
                    // The radius is converted from dp to px, and the white ring is 2 dp larger
                    // than the coloured disc drawn over it.
                    val r = pin.radiusDp.dp.toPx()
                    drawCircle(Color.White, r + 2.dp.toPx(), Offset(px, py))
                    drawCircle(pin.farbe, r, Offset(px, py))
                    pin.text?.let { label ->
                        val style = TextStyle(
                            color = Color.White,
                            fontSize = (pin.radiusDp * 0.85f).sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The label is measured on every draw and centred on the pin. Its font
                        // size is 0.85 × radiusDp in sp, e.g. a 12 dp radius gives 10.2 sp.
                        val m = messer.measure(label, style)
                        drawText(m, topLeft = Offset(px - m.size.width / 2f, py - m.size.height / 2f))
                    }
                }
                // The caller draws after lines and pins, so its output lies above them but below
                // thumbnail pins. The projector maps a GeoPunkt to screen pixels with the same
                // formula.
                zeichne?.invoke(this) { geo ->
                    Offset(
                        (WebMercator.xTile(geo.lon, z) * tilePx - left).toFloat(),
                        (WebMercator.yTile(geo.lat, z) * tilePx - top).toFloat(),
                    )
                }
            }
            // Thumbnail-Pins (weiß umrandete Miniatur)
            if (imageLoader != null) for (pin in pins) {
                // Only pins with bildUrl get a thumbnail; these were skipped on the canvas.
                val bild = pin.bildUrl ?: continue
                val px = (WebMercator.xTile(pin.lon, z) * tilePx - left).toFloat()
                val py = (WebMercator.yTile(pin.lat, z) * tilePx - top).toFloat()
                // This is half of the 52 dp marker, so the offset centres the thumbnail on the
                // pin's point.
                val halb = with(density) { 26.dp.roundToPx() }
                // Thumbnail clicks go through clickable whenever onPinTap is set, regardless of
                // interaktiv.
                AsyncImage(
                    model = bild,
                    contentDescription = pin.text,
                    imageLoader = imageLoader,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .offset { IntOffset(px.roundToInt() - halb, py.roundToInt() - halb) }
                        .size(52.dp)
                        .shadow(3.dp, RoundedCornerShape(8.dp))
                        .background(Color.White, RoundedCornerShape(8.dp))
                        .padding(2.5.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .let { base ->
                            if (onPinTap != null) base.clickable(onClick = { onPinTap(pin) })
                            else base
                        },
                )
            }
            // Quellen-Badge
            Text(
                text = ebene.quelle,
                modifier = Modifier.align(Alignment.BottomEnd)
                    .background(Color(0x99FFFFFF))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                color = Color(0xCC000000),
                fontSize = 9.sp,
            )
        }
    }
}
