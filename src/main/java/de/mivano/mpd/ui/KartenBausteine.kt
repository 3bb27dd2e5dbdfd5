/*
 * Shared building blocks for the map cards: track and pin colours, a map height chosen from the
 * window width, a symbol per tour type, an arc polyline through consecutive pins, a tap-to-arm
 * overlay, a layer toggle button and an elevation chart. bogenPunkte turns pins into GeoPunkt
 * samples for drawing curved legs, and addPin appends to the observed pin list. ArmOverlay and
 * LayerToggle hold no state of their own: the caller keeps the armed and topo flags and flips them
 * in the callbacks.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.api.MapPin
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.map_layer_map
import de.mivano.mpd.shared.res.map_layer_topo
import de.mivano.mpd.shared.res.map_tap_to_move
import de.mivano.mpd.ui.karte.GeoPunkt
import de.mivano.mpd.ui.theme.Mpd
import de.mivano.mpd.util.GpxTrack
import kotlin.math.cos
import kotlin.math.hypot
import org.jetbrains.compose.resources.stringResource

/** Farbe der Track-Strecke. */
val TrackMagenta = Color(0xFFE6007E)

/** Farbe des Startpunkts. */
val StartGruen = Color(0xFF27AE60)

/** Farbe des Zielpunkts. */
val ZielRot = Color(0xFFE74C3C)

/** Breite des Fensters in dp. */
@Composable
fun fensterBreiteDp(): Int = LocalWindowInfo.current.containerDpSize.width.value.toInt()

/**
 * Hoehe der eingebetteten Karte je Layout:
 * kompakt (Fensterbreite bis 768 dp) 240, sonst 320.
 */
@Composable
fun kartenHoehe(): Dp = if (fensterBreiteDp() <= 768) 240.dp else 320.dp

/**
 * Any other hint, including null, falls back to the pin symbol.
 */
fun tourSymbol(typeHint: String?): String = when (typeHint) {
    "cycling" -> "🚴"
    "walking" -> "🚶"
    "hiking" -> "🥾"
    "running" -> "🏃"
    "swimming" -> "🏊"
    else -> "📍"
}

/** Quadratische Bezier je Segment mit seitlich versetztem Kontrollpunkt -> Bogen
 * zwischen aufeinanderfolgenden Pins. */
fun bogenPunkte(pins: List<MapPin>): List<GeoPunkt> {
    // The control point sits sideways from the segment midpoint by 18 percent of the segment
    // length.
    val bow = 0.18
    val samples = 24
    // Longitude is scaled by the cosine of the first pin's latitude so both axes have comparable
    // units for the normal and length. The pin list must not be empty, and a single pin yields an
    // empty list because the segment loop never runs.
    val kx = cos(Math.toRadians(pins.first().lat))
    val pts = mutableListOf<GeoPunkt>()
    for (s in 0 until pins.size - 1) {
        val x0 = pins[s].lon * kx; val y0 = pins[s].lat
        val x1 = pins[s + 1].lon * kx; val y1 = pins[s + 1].lat
        val dx = x1 - x0; val dy = y1 - y0
        // Two identical pins give zero length, so 1 is used instead to avoid dividing by zero; the
        // normal is then zero and every sample lands on that pin.
        val len = hypot(dx, dy).let { if (it > 0.0) it else 1.0 }
        // (dy, -dx) is the segment direction turned a quarter turn clockwise, so for a leg heading
        // east (dx > 0, dy = 0) the normal is (0, -1) and the arc bows south, to the right of
        // travel.
        val nx = dy / len; val ny = -dx / len
        val cxp = (x0 + x1) / 2 + nx * len * bow
        val cyp = (y0 + y1) / 2 + ny * len * bow
        // Segments after the first skip t = 0 because that point equals the previous segment's
        // end, so n pins give 1 + 24 × (n − 1) points, for example 49 for three pins.
        for (i in (if (s == 0) 0 else 1)..samples) {
            val t = i / samples.toDouble(); val u = 1 - t
            val x = u * u * x0 + 2 * u * t * cxp + t * t * x1
            val y = u * u * y0 + 2 * u * t * cyp + t * t * y1
            // Dividing by kx turns the scaled x back into longitude; latitude is passed first.
            pts.add(GeoPunkt(y, x / kx))
        }
    }
    return pts
}

/** Haengt einen Pin (Ort und Beschriftung) an die Pin-Liste an. */
fun addPin(pins: SnapshotStateList<MapPin>, lat: Double, lon: Double, label: String?) {
    // The list is a snapshot state list, so composables reading it recompose after the append.
    pins.add(MapPin(lat, lon, label))
}

/**
 * Overlay ueber der Karte, solange sie nicht scharfgeschaltet ist;
 * ein Tipp darauf ruft onArm auf.
 */
@Composable
fun ArmOverlay(armed: Boolean, onArm: () -> Unit, modifier: Modifier = Modifier) {
    // Once armed nothing is drawn, so taps and drags reach the map underneath.
    if (armed) return
    // With indication set to null, a tap shows no ripple over the map.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier.clickable(interactionSource = source, indication = null, onClick = onArm),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Text(
            stringResource(Res.string.map_tap_to_move),
            modifier = Modifier
                .padding(bottom = 10.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = Color.White,
            fontSize = 11.sp,
        )
    }
}

/**
 * Umschalter zwischen Karten- und Topo-Ebene.
 */
@Composable
fun LayerToggle(topo: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier
            .padding(8.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(onClick = onToggle)
            .padding(8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Icon(
            if (topo) MpdIcons.mountain else MpdIcons.map,
            contentDescription =
                stringResource(if (topo) Res.string.map_layer_topo else Res.string.map_layer_map),
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    }
}

/**
 * Hoehenprofil des Tracks: schlichter Canvas-Linienzug ueber die <ele>-Werte.
 * Zeigt nur etwas, wenn mindestens zwei Punkte eine Hoehe haben.
 */
@Composable
fun ElevationProfile(track: GpxTrack) {
    // Points without an elevation are dropped, so horizontal spacing follows the count of
    // elevation samples, not distance.
    val eles = track.points.mapNotNull { it.ele }
    if (eles.size < 2) return
    val minE = eles.min()
    val maxE = eles.max()
    // A flat track gets range 1, which puts every point at the bottom line.
    val range = (maxE - minE).let { if (it > 0.0) it else 1.0 }
    val blau = Mpd.colors.blue
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Canvas(Modifier.fillMaxWidth().height(80.dp)) {
            val w = size.width
            val h = size.height
            val stepX = w / (eles.size - 1)
            val linie = Path()
            val flaeche = Path()
            eles.forEachIndexed { i, e ->
                val x = i * stepX
                // The lowest value lands 2 dp above the bottom and the highest 8 dp below the top;
                // with an 80 dp canvas the line spans y = 8 dp to 78 dp.
                val y = (h - ((e - minE) / range) * (h - 10.dp.toPx()) - 2.dp.toPx()).toFloat()
                if (i == 0) {
                    linie.moveTo(x, y)
                    // The fill starts at the bottom edge under the first point and rises to it.
                    flaeche.moveTo(x, h)
                    flaeche.lineTo(x, y)
                } else {
                    linie.lineTo(x, y)
                    flaeche.lineTo(x, y)
                }
            }
            // The last point is at x = (size − 1) × stepX = w, so this drops straight down to
            // close the area.
            flaeche.lineTo(w, h)
            flaeche.close()
            drawPath(
                flaeche,
                brush = Brush.verticalGradient(
                    listOf(blau.copy(alpha = 0.5f), blau.copy(alpha = 0.05f)),
                ),
                alpha = 0.7f,
            )
            // The line is drawn after the fill so it stays on top of the gradient.
            drawPath(linie, color = blau, style = Stroke(width = 1.5.dp.toPx()))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // toInt truncates the elevations toward zero for the labels.
            Text("${minE.toInt()} m", color = Color(0x59FFFFFF), fontSize = 11.sp)
            Text("${maxE.toInt()} m", color = Color(0x59FFFFFF), fontSize = 11.sp)
        }
    }
}
