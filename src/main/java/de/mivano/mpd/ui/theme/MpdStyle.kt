package de.mivano.mpd.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/** Form- und Schriftwerte eines Themes. */
data class MpdStyle(
    val coverRatio: Float,
    val cardRadius: Dp,
    val gridGap: Dp,
    val titleSize: TextUnit,
    val metaSize: TextUnit,
    val letterSpacing: TextUnit,
    val titleWeight: FontWeight,
    val fontFamily: FontFamily,
    val coverFill: Boolean = false,
    val minimalCard: Boolean = false,
    val showSpaceBadge: Boolean = true,
)
