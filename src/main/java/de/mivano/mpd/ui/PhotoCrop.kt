/*
 * Builds a cropped preview bitmap and draws an interactive crop box. cropPreviewBitmap first
 * redraws the source with quarter-turn rotation and flips. For a noticeable straighten angle, it
 * then rotates the result onto a larger canvas and cuts out the centered rectangle sized by
 * largestInscribedRect. CropEditor shows the bitmap fitted into its box and overlays the crop as a
 * rectangle in normalized 0..1 image coordinates. Drags on a corner or the interior produce a new
 * rectangle reported through onCropChange, and the caller must pass that rectangle back as crop
 * for the box to follow.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.abs

/** Größtes achsenorientiertes Rechteck, das in ein gedrehtes w×h-Rechteck passt. */
fun largestInscribedRect(w: Float, h: Float, angleRad: Double): Pair<Float, Float> {
  if (w <= 0f || h <= 0f) return 0f to 0f
  // Folds the angle into 0..π/2, since the inscribed size is the same for a and π−a; for example
  // 100° becomes 80°.
  var a = Math.abs(angleRad) % Math.PI
  if (a > Math.PI / 2) a = Math.PI - a
  val s = Math.sin(a).toFloat()
  val c = Math.cos(a).toFloat()
  val (long, short) = if (w >= h) w to h else h to w
  val wr: Float; val hr: Float
  // Half-constrained case: when the short side is at most sin(2a) times the long side, only the
  // short side limits the result; at a=0 this branch is skipped for any positive short side.
  if (short <= 2f * s * c * long || Math.abs(s - c) < 1e-10f) {
    val x = 0.5f * short
    // With x half the short side, for w>=h the width gets x/s and the height x/c; e.g. 100×100 at
    // 45° gives x=50 and about 70.7×70.7.
    if (w >= h) { wr = x / s; hr = x / c } else { wr = x / c; hr = x / s }
  } else {
    val cos2a = c * c - s * s
    // Fully constrained case solves w = wr·c + hr·s and h = wr·s + hr·c; e.g. 200×100 at 10° gives
    // about 191.1×67.9.
    wr = (w * c - h * s) / cos2a
    hr = (h * c - w * s) / cos2a
  }
  return wr to hr
}

/** Vorschau-Bild: Drehung/Spiegelung + Feinausrichtung + Ausschnitt. */
fun cropPreviewBitmap(
  src: ImageBitmap, rotation: Int, flipH: Boolean, flipV: Boolean,
  straighten: Float,
): ImageBitmap {
  var bmp = src

  // Stufe A: Drehung + Spiegelung (Rotation+Flip in einem Canvas-Zug)
  if (rotation != 0 || flipH || flipV) {
    // Only exact quarter turns swap width and height; the double modulo maps negative values such
    // as −90 to 270.
    val quer = ((rotation % 360) + 360) % 360 in setOf(90, 270)
    val w = if (quer) bmp.height else bmp.width
    val h = if (quer) bmp.width else bmp.height
    val out = ImageBitmap(w, h)
    val canvas = Canvas(out)
    // Transforms apply to the drawing in reverse order: the source is centered on the origin,
    // flipped along its own axes, rotated, then moved to the middle of the output.
    canvas.translate(w / 2f, h / 2f)
    canvas.rotate(rotation.toFloat())
    canvas.scale(if (flipH) -1f else 1f, if (flipV) -1f else 1f)
    canvas.translate(-bmp.width / 2f, -bmp.height / 2f)
    canvas.drawImage(bmp, Offset.Zero, Paint())
    bmp = out
  }

  // Stufe B: Feinausrichtung — nur wenn merklich
  if (abs(straighten) > 0.01f) {
    val w = bmp.width.toFloat()
    val h = bmp.height.toFloat()
    val rad = Math.toRadians(straighten.toDouble())
    // Bounding box of the image rotated by straighten degrees, truncated to whole pixels and at
    // least 1; e.g. 100×50 at 90° gives 50×100.
    val bw = (abs(w * Math.cos(rad)) + abs(h * Math.sin(rad))).toInt().coerceAtLeast(1)
    val bh = (abs(w * Math.sin(rad)) + abs(h * Math.cos(rad))).toInt().coerceAtLeast(1)

    val rotated = ImageBitmap(bw, bh)
    val rcanvas = Canvas(rotated)
    rcanvas.translate(bw / 2f, bh / 2f)
    rcanvas.rotate(straighten)
    rcanvas.translate(-w / 2f, -h / 2f)
    rcanvas.drawImage(bmp, Offset.Zero, Paint())

    // The inscribed size uses the unrotated w and h, so the empty corners left by the rotation
    // fall outside the cut.
    val (wr, hr) = largestInscribedRect(w, h, rad)

    val cw = wr.toInt().coerceIn(1, bw)
    val ch = hr.toInt().coerceIn(1, bh)
    val out = ImageBitmap(cw, ch)
    val canvas = Canvas(out)
    // The negative offset shifts the rotated bitmap so its center lands on the center of the
    // smaller output, e.g. bw=120 and cw=100 give x=−10.
    val x = -((bw - cw) / 2).coerceAtLeast(0)
    val y = -((bh - ch) / 2).coerceAtLeast(0)
    canvas.drawImage(rotated, Offset(x.toFloat(), y.toFloat()), Paint())
    bmp = out
  }
  return bmp
}

/**
 * Maps a rectangle in normalized image coordinates to pixels inside the fitted image area.
 */
private fun Rect.toScreen(imgLeft: Float, fitW: Float, imgTop: Float, fitH: Float): Rect =
  Rect(imgLeft + left * fitW, imgTop + top * fitH, imgLeft + right * fitW, imgTop + bottom * fitH)

/**
 * Square hit test: true when both axis distances are below grab.
 */
private fun Offset.near(x: Float, y: Float, grab: Float) =
  abs(this.x - x) < grab && abs(this.y - y) < grab

// Bild + Cropbox-Overlay.
@Composable
fun CropEditor(
  bitmap: ImageBitmap?,
  crop: Rect,
  onCropChange: (Rect) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Without a bitmap only a centered progress indicator is shown and no crop box.
  if (bitmap == null) {
    Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    return
  }
  val density = LocalDensity.current.density
  // Smallest crop side in normalized units, 5% of the image width or height.
  val minSizeNorm = 0.05f // Mindestgröße des Ausschnitts (normiert)

  BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
    val vw = constraints.maxWidth.toFloat()
    val vh = constraints.maxHeight.toFloat()
    val imageAr = bitmap.width.toFloat() / bitmap.height
    // Fits the image like ContentScale.Fit, where a view wider than the image limits by height;
    // e.g. view 1000×1000 and image 2000×1000 give 1000×500 with imgTop 250.
    val (fitW, fitH) = if (vw / vh > imageAr) (vh * imageAr) to vh else vw to (vw / imageAr)
    val imgLeft = (vw - fitW) / 2
    val imgTop = (vh - fitH) / 2

    // Which part of the crop box the current drag moves; reset to NONE when the drag ends or is
    // cancelled.
    val activeHandle = remember { mutableStateOf(CropHandle.NONE) }
    // pointerInput restarts only when the bitmap or the view size changes, so drags read the
    // current crop through this state.
    val cropJetzt = rememberUpdatedState(crop)

    Image(bitmap, contentDescription = null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)

    Canvas(
      Modifier.fillMaxSize()
        .pointerInput(bitmap, vw, vh) {
          detectDragGestures(
            onDragStart = { down ->
              val r = cropJetzt.value.toScreen(imgLeft, fitW, imgTop, fitH)
              val grab = 28f * density
              activeHandle.value = when {
                // Corners are tested before the interior and in this order, so on a small box
                // whose grab zones overlap, the top-left corner wins.
                down.near(r.left, r.top, grab) -> CropHandle.TL
                down.near(r.right, r.top, grab) -> CropHandle.TR
                down.near(r.left, r.bottom, grab) -> CropHandle.BL
                down.near(r.right, r.bottom, grab) -> CropHandle.BR
                r.contains(down) -> CropHandle.MOVE
                else -> CropHandle.NONE
              }
            },
            onDrag = { change, amount ->
              change.consume()
              val dx = amount.x / fitW
              val dy = amount.y / fitH
              var l = cropJetzt.value.left
              var t = cropJetzt.value.top
              var r = cropJetzt.value.right
              var b = cropJetzt.value.bottom
              when (activeHandle.value) {
                // Drag deltas were divided by the fitted size, so each handle moves its edges in
                // normalized units.
                CropHandle.TL -> { l += dx; t += dy }
                CropHandle.TR -> { r += dx; t += dy }
                CropHandle.BL -> { l += dx; b += dy }
                CropHandle.BR -> { r += dx; b += dy }
                CropHandle.MOVE -> {
                  val w = r - l; val h = b - t
                  // Moving keeps width and height and clamps the top-left so the whole box stays
                  // within 0..1.
                  l = (l + dx).coerceIn(0f, 1f - w); t = (t + dy).coerceIn(0f, 1f - h)
                  r = l + w; b = t + h
                }
                // A drag that started outside the box changes nothing and reports no crop.
                CropHandle.NONE -> return@detectDragGestures
              }
              if (activeHandle.value != CropHandle.MOVE) {
                // Resizing clamps the moved edges to the image and keeps them at least minSizeNorm
                // apart; dragging TL past the right edge, e.g. l=0.9 with r=0.6, sets l to 0.55.
                l = l.coerceIn(0f, (r - minSizeNorm).coerceAtLeast(0f)); t = t.coerceIn(0f, (b - minSizeNorm).coerceAtLeast(0f))
                r = r.coerceIn(l + minSizeNorm, 1f); b = b.coerceIn(t + minSizeNorm, 1f)
              }
              onCropChange(Rect(l, t, r, b))
            },
            onDragEnd = { activeHandle.value = CropHandle.NONE },
            onDragCancel = { activeHandle.value = CropHandle.NONE },
          )
        }
    ) {
      // Abgedunkelte Außenzonen
      val scrim = Color(0x99000000)
      // Drawn from the crop parameter, so the box redraws only after the caller passes back the
      // rectangle given to onCropChange.
      val r = crop.toScreen(imgLeft, fitW, imgTop, fitH)
      // Top and bottom bands span the full image width; the side bands cover only the crop's
      // height, so the four do not overlap.
      drawRect(scrim, Offset(imgLeft, imgTop), Size(fitW, r.top - imgTop))
      drawRect(scrim, Offset(imgLeft, r.bottom), Size(fitW, imgTop + fitH - r.bottom))
      drawRect(scrim, Offset(imgLeft, r.top), Size(r.left - imgLeft, r.bottom - r.top))
      drawRect(scrim, Offset(r.right, r.top), Size(imgLeft + fitW - r.right, r.bottom - r.top))

      drawRect(Color.White, r.topLeft, r.size, style = Stroke(1.5f * density))
      // Drittel-Linien
      for (i in 1..2) {
        // Grid lines at one and two thirds of the crop's width and height.
        val gx = r.left + (r.right - r.left) * i / 3
        val gy = r.top + (r.bottom - r.top) * i / 3
        drawLine(Color(0x66FFFFFF), Offset(gx, r.top), Offset(gx, r.bottom), density)
        drawLine(Color(0x66FFFFFF), Offset(r.left, gy), Offset(r.right, gy), density)
      }
      // Ecken-Griffe
      val hs = 10f * density
      // Corner dots have a 5 dp radius, while the grab zone in onDragStart reaches 28 dp each way.
      for (p in listOf(Offset(r.left, r.top), Offset(r.right, r.top), Offset(r.left, r.bottom), Offset(r.right, r.bottom))) {
        drawCircle(Color.White, hs / 2, p)
      }
    }
  }
}
