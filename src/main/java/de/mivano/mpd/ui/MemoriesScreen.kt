/*
 * Shows the memories screen for one selected day: the colors come from the memories theme, the
 * data is loaded on first entry, and the content is an error text, a spinner or a list of year
 * blocks. All screen state lives in vm.memories (theme, data, loading, error, offsetDays, open),
 * and every day change goes through vm.memories.load with a day offset. The list has a header with
 * day arrows and a back-to-today link, one fading block per year, and a footer. Polaroid,
 * Notizzettel, Reissnagel and korkBrush draw the pinboard look; the cork extras appear only for
 * the "pinnwand" theme.
 */
package de.mivano.mpd.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.ImageLoader
import coil3.compose.AsyncImage

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.memories_back_today
import de.mivano.mpd.shared.res.memories_close
import de.mivano.mpd.shared.res.memories_empty
import de.mivano.mpd.shared.res.memories_footer
import de.mivano.mpd.shared.res.memories_title_day
import de.mivano.mpd.shared.res.memories_title_today
import de.mivano.mpd.ui.theme.Mpd

import java.util.Random

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

// Pinnwand-Paletten je Memories-Stil: cream, paper, ink, inkLight, gold, goldLight.
private val PinboardLight = PinboardColors(
    Color(0xFFF5F0E8), Color(0xFFFFFDF8),
    Color(0xFF2C2416), Color(0xFF6B5C47), Color(0xFFC9A84C), Color(0xFFE8D5A3),
)

private val PinboardDark = PinboardColors(
    Color(0xFF1A1A1A), Color(0xFF252525),
    Color(0xFFE8E0D0), Color(0xFFA89880), Color(0xFFC8922A), Color(0xFF3A2E1A),
)

private val PinboardSepia = PinboardColors(
    Color(0xFFF0E6D0), Color(0xFFFAF3E6),
    Color(0xFF3A2A18), Color(0xFF7A5C38), Color(0xFFB8822A), Color(0xFFE8D5A3),
)

private val PinboardNordic = PinboardColors(
    Color(0xFF2E3440), Color(0xFF3B4252),
    Color(0xFFECEFF4), Color(0xFFD8DEE9), Color(0xFF88C0D0), Color(0xFF2E3440),
)

private val PinboardSunset = PinboardColors(
    Color(0xFF1A1220), Color(0xFF2A1E30),
    Color(0xFFF0E0F0), Color(0xFFC090B0), Color(0xFFE08050), Color(0xFF3A1A20),
)

// Korkbraun als Grund der Pinnwand.
private val PinboardKork = PinboardColors(
    Color(0xFFA87648), Color(0xFFFFFDF8),
    Color(0xFF2C2416), Color(0xFFF5D68A), Color(0xFFF5D68A), Color(0xFF8A5E38),
)

/**
 * Maps the theme key to a fixed palette; any other key, including an empty one, falls back to a
 * light or dark palette chosen from the app background.
 */
@Composable
internal fun pinboardColors(theme: String): PinboardColors = when (theme) {
    "creme" -> PinboardLight
    "dunkel" -> PinboardDark
    "sepia" -> PinboardSepia
    "pinnwand" -> PinboardKork
    "nordic" -> PinboardNordic
    "sunset" -> PinboardSunset
    // Unbekannter Stil: nach der Helligkeit des App-Hintergrunds hell oder dunkel wählen.
    else -> {
        val bg = Mpd.colors.bg
        // Uses the well-known 0.299/0.587/0.114 luma weights on the 0..1 color channels; for
        // example, a black background gives 0 and picks PinboardDark, while a white one gives 1.0
        // and picks PinboardLight.
        if (0.299f * bg.red + 0.587f * bg.green + 0.114f * bg.blue < 0.5f) PinboardDark else PinboardLight
    }
}

// Handschrift-Schrift aus dem aktuellen Mpd-Theme.
internal val Handwriting: FontFamily
    @Composable get() = Mpd.fonts.handwriting

/**
 * The theme, the cork flag and the palette are read again on every recomposition, so switching the
 * theme pill restyles the screen without reloading data.
 */
@Composable
fun MemoriesScreen(vm: AppViewModel, imageLoader: ImageLoader) {
    val pin = pinboardColors(vm.memories.theme)
    val pinnwand = vm.memories.theme == "pinnwand"
    // The Unit key runs this once each time the screen enters composition; it loads offset 0 only
    // when no data exists, so returning to the screen keeps the last day shown.
    LaunchedEffect(Unit) { if (vm.memories.data == null) vm.memories.load(0) }
    // Closing is done only by setting vm.memories.open to false; the cork theme gets the tiled
    // brush and a fixed light back-arrow tint instead of pin.ink.
    MpdScreen(
        backDescription = stringResource(Res.string.memories_close),
        onClose = { vm.memories.open = false },
        background = pin.cream,
        backgroundBrush = if (pinnwand) korkBrush() else null,
        backTint = if (pinnwand) Color(0xFFFFF8E7) else pin.ink,
        header = { Spacer(Modifier.weight(1f)); MemoriesThemePill(vm, inPane = true) },
    ) {
        val data = vm.memories.data
        val kompakt = !istTablet()
        // Branch order matters: an error wins even if older data exists, and the spinner appears
        // only when nothing has loaded yet, so a day change keeps the old list visible until new
        // data arrives.
        when {
            // The error object is shown through its toString, not through a localized message.
            vm.memories.error != null ->
                Center(vm.memories.error.toString(), MpdRed)
            vm.memories.loading && data == null ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), color = pin.gold)
                }
            // If there is no error, no data and no load in progress, no branch matches and the
            // body stays empty.
            data != null ->
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 72.dp)) {
                    // Kopf: Tag wechseln, zurück zu heute, Überschrift.
                    item(key = "header") {
                        Column(
                            Modifier.fillMaxWidth()
                                .padding(top = if (kompakt) 4.dp else 10.dp, bottom = if (kompakt) 10.dp else 18.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Each arrow reloads with offsetDays moved by one, and the label
                                // and title are then taken from the reloaded data.
                                DayArrow("\u2039", pin) { vm.memories.load(vm.memories.offsetDays - 1) }
                                Text(
                                    data.label, color = pin.inkLight,
                                    fontSize = if (kompakt) 18.sp else 22.sp,
                                    fontFamily = Handwriting, letterSpacing = 1.2.sp,
                                    textAlign = TextAlign.Center, maxLines = 1,
                                    modifier = Modifier.widthIn(min = 170.dp),
                                )
                                DayArrow("\u203a", pin) { vm.memories.load(vm.memories.offsetDays + 1) }
                            }
                            // The back-to-today link appears only away from offset 0 and reloads
                            // offset 0 directly.
                            if (vm.memories.offsetDays != 0) {
                                Text(
                                    stringResource(Res.string.memories_back_today), color = pin.gold,
                                    fontSize = if (kompakt) 16.sp else 19.sp,
                                    fontFamily = Handwriting,
                                    modifier = Modifier.clip(RoundedCornerShape(16.dp))
                                        .clickable { vm.memories.load(0) }
                                        .padding(horizontal = 14.dp, vertical = 8.dp),
                                )
                            }
                            Text(
                                if (vm.memories.offsetDays == 0) stringResource(Res.string.memories_title_today)
                                else stringResource(Res.string.memories_title_day),
                                color = pin.ink,
                                fontSize = if (kompakt) 33.sp else 44.sp,
                                fontWeight = FontWeight.Bold, fontFamily = Handwriting,
                                lineHeight = if (kompakt) 36.sp else 46.sp,
                            )
                            Box(
                                Modifier.padding(top = if (kompakt) 8.dp else 12.dp)
                                    .width(48.dp).height(2.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(pin.gold)
                            )
                        }
                    }
                    // With no years the list shows only the placeholder and skips the footer.
                    if (data.years.isEmpty()) {
                        item(key = "empty") {
                            Column(
                                Modifier.fillMaxWidth().padding(vertical = 60.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text("📷", fontSize = 40.sp)
                                Text(
                                    stringResource(Res.string.memories_empty), color = pin.inkLight,
                                    fontSize = 24.sp, fontFamily = Handwriting,
                                    textAlign = TextAlign.Center, lineHeight = 30.sp,
                                    modifier = Modifier.padding(top = 10.dp),
                                )
                            }
                        }
                    } else {
                        // Ein Block je Jahr: Notizzettel mit der Jahreszahl, darunter die Polaroids.
                        items(data.years.withIndex().toList(), key = { it.value.year }) { (i, jahr) ->
                            FadeUpBlock(delayMs = 90L * i) {
                                // Year values are the item keys, so they must be unique within
                                // data.years. The fade delay grows with the position: index 0
                                // starts at once and index 3 waits 270 ms. Because FadeUpBlock
                                // starts when an item is composed, a block that scrolls into view
                                // later still waits its index-based delay, and it plays again
                                // after leaving and re-entering composition.
                                MemoryYearContent(pinnwand, jahr, pin, kompakt, vm, imageLoader, data)
                            }
                        }
                        item(key = "footer") {
                            Text(
                                stringResource(Res.string.memories_footer), color = pin.inkLight,
                                fontSize = 18.sp, fontFamily = Handwriting,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                            )
                        }
                    }
                }
        }
    }
}

/**
 * Fills the available space and centers a single small text, used here for the error message.
 */
@Composable
private fun Center(text: String, color: Color) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = color, fontSize = 14.sp)
    }
}

// Polaroid: quadratisches Foto mit Handschrift-Unterzeile, je nach Index leicht
// gedreht und versetzt; auf der Pinnwand stärker gedreht und mit Reißnagel.
@Composable
internal fun Polaroid(vm: AppViewModel, imageLoader: ImageLoader, pin: PinboardColors, index: Int, url: String?, caption: String, pinnwand: Boolean = false, onClick: () -> Unit) {
    // The checks run top to bottom, so %4 wins over %3. For example, index 0 and 12 give 2.2,
    // index 3 and 6 give -0.6, index 1 and 5 give -1.8, and index 2 gives 1.4 (values off the
    // pinboard).
    val tilt = when {
        index % 4 == 0 -> if (pinnwand) 3.9f else 2.2f
        index % 3 == 0 -> if (pinnwand) -1.4f else -0.6f
        index % 2 == 1 -> if (pinnwand) -3.8f else -1.8f
        else -> if (pinnwand) 2.6f else 1.4f
    }
    // Leicht versetzt hängen — wie von Hand ausgerichtet.
    val drop = when {
        index % 4 == 0 -> 2.dp
        index % 3 == 0 -> 10.dp
        index % 2 == 1 -> 6.dp
        else -> 0.dp
    }
    // The outer box holds the card and, on the cork theme, the pin. Its TopCenter alignment
    // centers the pin over the card, and the drop shifts both together.
    Box(Modifier.offset(y = drop), contentAlignment = Alignment.TopCenter) {
    // Modifier order matters: the rotation applies to the shadow and everything after it, the clip
    // bounds the click ripple to the card, and the fixed 175 dp width comes before the inner
    // padding that forms the white frame.
    Column(
        Modifier
            .graphicsLayer { rotationZ = tilt }
            .padding(horizontal = 3.dp)
            .shadow(if (pinnwand) 10.dp else 6.dp, RoundedCornerShape(2.dp))
            .clip(RoundedCornerShape(2.dp))
            .background(pin.paper)
            .clickable(onClick = onClick)
            .width(175.dp).padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The square goldLight background shows while no image is drawn, for example when url is
        // null or still loading.
        AsyncImage(
            model = url, contentDescription = caption, imageLoader = imageLoader,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).background(pin.goldLight),
            contentScale = ContentScale.Crop,
        )
        // Höhe fest für zwei Zeilen, damit die Rahmen auch bei Einzeilern gleich enden.
        val zeile = 21.sp
        // A minimum height of two lines keeps every frame the same height. At 21 sp per line, the
        // minimum is 42 sp, converted with the current density and font scale, which is 42 dp at
        // font scale 1.
        Text(
            caption, color = pin.ink,
            fontSize = 17.sp,
            fontFamily = Handwriting,
            textAlign = TextAlign.Center,
            lineHeight = zeile,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                .heightIn(min = with(LocalDensity.current) { (zeile * 2).toDp() }),
        )
    }
    // Drawn after the card, so the pin sits on top, raised 6 dp above the card's upper edge.
    if (pinnwand) Box(Modifier.offset(y = (-6).dp), contentAlignment = Alignment.TopStart) {
        Reissnagel(index)
    }
    }
}

// Blendet den Inhalt nach delayMs ein und schiebt ihn dabei von unten an seinen Platz.
@Composable
private fun FadeUpBlock(delayMs: Long, content: @Composable () -> Unit) {
    // Both values are remembered, so the animation does not restart on recomposition. The block
    // starts transparent and 28 dp below its place.
    val fade = remember { Animatable(0f) }
    val shift = remember { Animatable(28f) }
    // After the delay, the fade runs in a child coroutine for 700 ms while the shift runs for 500
    // ms alongside it, so the block reaches its place before it is fully opaque.
    LaunchedEffect(Unit) {
        delay(delayMs)
        launch { fade.animateTo(1f, tween(700)) }
        shift.animateTo(0f, tween(500))
    }
    // The shift is stored in dp and multiplied by density for translationY, which takes pixels; at
    // density 2 the start offset is 56 px.
    Box(
        Modifier.graphicsLayer { alpha = fade.value; translationY = shift.value * density },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

// Runde Schaltfläche mit Pfeilzeichen zum Blättern zwischen den Tagen.
@Composable
private fun DayArrow(symbol: String, pin: PinboardColors, onClick: () -> Unit) {
    // The 48 dp circular box gives the arrow glyph a larger touch area than the text itself.
    Box(
        Modifier.size(48.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(symbol, color = pin.ink, fontSize = 26.sp) }
}

// Kork-Textur: einmal als 96×96-Kachel mit zufälligen Körnern gemalt und
// per TileMode.Repeated gekachelt.
@Composable
fun korkBrush(): Brush {
    // The tile is painted once per call site and kept with remember. Its fixed Random seed makes
    // the grain pattern the same on every run.
    val kachel = 96
    val bitmap = remember {
        val bmp = ImageBitmap(kachel, kachel)
        val zufall = Random(20260913L)
        val leinwand = Canvas(bmp)
        val farbe = Paint().apply { isAntiAlias = true }
        farbe.color = Color(0xFFA87648)
        leinwand.drawRect(0f, 0f, kachel.toFloat(), kachel.toFloat(), farbe)
        // The number of grains is the tile area divided by five: 96 × 96 / 5 = 1843 after integer
        // division.
        repeat(kachel * kachel / 5) {
            // The brightness shift lies in -30..29 and is added to all three channels, then
            // clamped to 0..255, so each grain is a lighter or darker tone of the same brown.
            // Alpha lies in 40..89.
            val hell = zufall.nextInt(60) - 30
            farbe.color = Color(
                (168 + hell).coerceIn(0, 255),
                (118 + hell).coerceIn(0, 255),
                (72 + hell).coerceIn(0, 255),
                40 + zufall.nextInt(50),
            )
            // Grain centers lie anywhere in the 96 px tile and the radius is 0.6 to 2.0 px.
            leinwand.drawCircle(
                Offset(zufall.nextFloat() * kachel, zufall.nextFloat() * kachel),
                0.6f + zufall.nextFloat() * 1.4f,
                farbe,
            )
        }
        bmp
    }
    // Keyed on the bitmap, so the shader brush is built once and reused; both edges repeat the
    // tile.
    return remember(bitmap) {
        ShaderBrush(ImageShader(bitmap, TileMode.Repeated, TileMode.Repeated))
    }
}

// Gelber Notizzettel, leicht gedreht, mit einem Klebestreifen oben.
@Composable
internal fun Notizzettel(inhalt: @Composable () -> Unit) {
    // The top padding leaves room for the tape, which is drawn second and shifted 7 dp above the
    // note so it overlaps the note's upper edge.
    Box(Modifier.padding(start = 12.dp, top = 14.dp, bottom = 4.dp)) {
        Box(
            Modifier.graphicsLayer { rotationZ = -1.6f }
                .shadow(6.dp)
                .background(Color(0xFFFEF6A8))
                .padding(horizontal = 22.dp, vertical = 9.dp)
        ) { inhalt() }
        Box(
            Modifier.offset(x = 30.dp, y = (-7).dp)
                .graphicsLayer { rotationZ = -3f }
                .size(width = 54.dp, height = 16.dp)
                .background(Color(0x8CF0E6B4))
        )
    }
}

// Reißnagel: jeder dritte golden, sonst rot.
@Composable
private fun Reissnagel(index: Int) {
    // Index 0, 3, 6 and so on get a golden pin; all others get a red one.
    val golden = index % 3 == 0
    val kopf = if (golden) Color(0xFFE8C24A) else Color(0xFFD14842)
    val licht = if (golden) Color(0xFFFFE9A0) else Color(0xFFFF7A6E)
    val schatten = if (golden) Color(0xFF6B4E10) else Color(0xFF7A1C18)
    // The gradient center and radius are in pixels, not dp. On a 16 dp head at density 3, that is
    // 48 px, so the highlight sits near the top-left corner, and its share of the head shrinks as
    // density grows.
    Box(
        Modifier.size(16.dp).shadow(3.dp, CircleShape).clip(CircleShape)
            .background(
                // asymmetrische Kugel: Licht sitzt oben links, Schatten unten rechts
                Brush.radialGradient(
                    listOf(licht, kopf, schatten),
                    center = Offset(5f, 4.5f), radius = 22f,
                )
            )
    )
}
