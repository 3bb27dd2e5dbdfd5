/*
 * Shared Compose building blocks for the UI: a confirm dialog, pill-shaped buttons, an
 * icon-and-text row, a full-width accent button and a horizontal separator, plus two functions
 * that turn thrown errors into user-facing text. The composables take their colours from
 * Mpd.colors (the separator from MpdBlue and MpdBorder) and keep no state, so the caller owns
 * visibility, selection and click handling. shareErrorText is a preset of apiErrorText that
 * supplies the share-specific forbidden message.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.common_cancel
import de.mivano.mpd.shared.res.err_generic
import de.mivano.mpd.shared.res.share_forbidden
import de.mivano.mpd.state.Texte
import de.mivano.mpd.ui.theme.Mpd
import org.jetbrains.compose.resources.stringResource

/** Generischer App-Dialog: AlertDialog mit Bestätigungs-/Abbrechen-Button und
 *  Fließtext in der Textfarbe des aktiven Themes. Titel, Text und
 *  Bestätigungs-Beschriftung werden je Aufruf übergeben. */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Both the Cancel button and a tap outside call onDismiss; the confirm button calls only
    // onConfirm, so the caller must hide the dialog itself when that action finishes.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.common_cancel)) } },
        title = { Text(title) },
        text = { Text(body, color = Mpd.colors.text, fontSize = 14.sp, lineHeight = 20.sp) },
    )
}

/** Outline-Pille: Rahmen, blauer Text (gedimmt, wenn deaktiviert), optional mit Icon. */
@Composable
fun OutlinePill(label: String, enabled: Boolean = true, icon: ImageVector? = null, onClick: () -> Unit) {
    val c = Mpd.colors
    // Only the content tint reacts to enabled; the border keeps c.border in both states.
    val tint = if (enabled) c.blue else c.muted.copy(alpha = 0.4f)
    // clip comes before clickable so the press ripple stays inside the rounded outline, and
    // clickable(enabled = enabled) makes a disabled pill ignore taps.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, c.border, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // The icon has a null content description, so only the label text describes the pill
            // to accessibility services.
            Icon(icon, null, modifier = Modifier.size(15.dp), tint = tint)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = tint, fontSize = 13.sp)
    }
}

/** Icon + Zeilentext in einer Zeile, vertikal zentriert.
 *  [tint] färbt das Symbol unabhängig von [color] (Standard: [color]). */
@Composable
fun IconLabel(
    icon: ImageVector,
    text: String,
    color: Color,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    iconSize: Dp = 18.dp,
    gap: Dp = 8.dp,
    tint: Color = color,
    maxLines: Int = Int.MAX_VALUE,
    modifier: Modifier = Modifier,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The icon size is fixed by iconSize and does not follow fontSize, so callers that enlarge
        // the text should pass a matching iconSize.
        Icon(icon, null, modifier = Modifier.size(iconSize), tint = tint)
        Spacer(Modifier.width(gap))
        Text(text, color = color, fontSize = fontSize, fontWeight = fontWeight, maxLines = maxLines)
    }
}

/** Auswahl-Pille: gefuellt bei Aktiv, optional mit Icon. */
@Composable
fun ChoicePill(label: String, active: Boolean, compact: Boolean = false, icon: ImageVector? = null, onClick: () -> Unit) {
    val c = Mpd.colors
    // compact shrinks the corner radius (12 vs 14 dp), the padding (10/6 vs 12/7 dp) and the font
    // (12 vs 13 sp) together.
    val shape = RoundedCornerShape(if (compact) 12.dp else 14.dp)
    // When active, the fill and the border are both blue, so the outline merges into the fill;
    // when inactive the fill is transparent and only the c.border outline shows.
    Row(
        modifier = Modifier
            .clip(shape)
            .background(if (active) c.blue else Color.Transparent)
            .border(1.dp, if (active) c.blue else c.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = if (compact) 10.dp else 12.dp, vertical = if (compact) 6.dp else 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Active text and icon use c.textOnAccent to contrast with the blue fill; inactive ones
        // use c.muted.
        val tint = if (active) c.textOnAccent else c.muted
        if (icon != null) {
            Icon(icon, null, modifier = Modifier.size(15.dp), tint = tint)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = tint, fontSize = if (compact) 12.sp else 13.sp)
    }
}

/** Volle-Breite-Akzent-Button. */
@Composable
fun AccentButton(label: String, topPadding: Dp = 8.dp, onClick: () -> Unit) {
    val c = Mpd.colors
    // Modifier order matters: the top padding lies outside the blue area, and clip before
    // background gives the fill its 6 dp rounded corners.
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topPadding)
            .clip(RoundedCornerShape(6.dp))
            .background(c.blue),
    ) { Text(label, color = c.textOnAccent) }
}

/** Freundlicher Text für einen API-Fehler: 403 oder fehlende Route → [forbidden],
 *  sonst Fehlerdetail bzw. generische Meldung. */
fun apiErrorText(e: Throwable, forbidden: String): String = when {
    // This case must stay ahead of the next one, because any MpdHttpException would also match
    // that branch; for example, a 403 returns forbidden rather than e.detail.
    e is MpdHttpException && (e.code == 403 || e.routeMissing) -> forbidden
    // Any other MpdHttpException shows its detail. Other throwables fall back to their message, or
    // to the generic error text when the message is null.
    e is MpdHttpException -> e.detail
    else -> e.message ?: Texte.t(Res.string.err_generic)
}

/** Waagerechter Trenner. "bold": 2dp-Linie in Blau; "dashed": gestrichelte blaue
 *  Linie; "dots"/"space": unsichtbar (nur Abstand); sonst 2dp-Linie in Rahmenfarbe. */
@Composable
fun SeparatorLine(
    style: String,
    modifier: Modifier,
) {
    // Only the colour is picked here; the shape is chosen below, so "bold" is drawn by the plain 2
    // dp box branch, just in blue at 60% alpha.
    val lineCol = when (style) {
        "bold" -> MpdBlue.copy(alpha = 0.6f)
        "dashed" -> MpdBlue.copy(alpha = 0.45f)
        else -> MpdBorder
    }
    // "dots" and "space" draw nothing, so any height for the gap must come from the caller's
    // modifier.
    when (style) {
        "dashed" -> Canvas(modifier.height(2.dp)) {
            // The line runs through the vertical centre with a stroke as thick as the 2 dp canvas,
            // so it fills it. The dash pattern is 14 px drawn and then 10 px left blank, in pixels
            // rather than dp.
            drawLine(
                color = lineCol,
                start = Offset(0f, size.height / 2),
                end = Offset(size.width, size.height / 2),
                strokeWidth = size.height,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 10f)),
            )
        }
        "dots", "space" -> Spacer(modifier)
        else -> Box(modifier.height(2.dp).background(lineCol))
    }
}

/** Freundlicher Text für einen Freigabe-Fehler. */
fun shareErrorText(e: Throwable): String =
    apiErrorText(e, Texte.t(Res.string.share_forbidden))
