/*
 * Turns an MpdThemeId into everything the UI needs to draw that theme. paletteFor maps the id to
 * fixed colors, and styleFor maps it to layout and type sizes that point into an MpdFonts set.
 * MpdTheme merges the palette into a Material ColorScheme, sets every Material text style to the
 * sans family, and publishes one MpdThemeSpec through LocalMpdTheme. The Mpd object is the read
 * side: its getters return fields of the nearest provided spec. Content gets the bundled resource
 * fonts and the chosen id only inside MpdTheme; outside it, the LocalMpdTheme default with system
 * font families applies.
 */
package de.mivano.mpd.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.archivobold
import de.mivano.mpd.shared.res.archivobolditalic
import de.mivano.mpd.shared.res.archivoitalic
import de.mivano.mpd.shared.res.archivoregular
import de.mivano.mpd.shared.res.archivosemibold
import de.mivano.mpd.shared.res.courierprimebold
import de.mivano.mpd.shared.res.courierprimebolditalic
import de.mivano.mpd.shared.res.courierprimeitalic
import de.mivano.mpd.shared.res.courierprimeregular
import de.mivano.mpd.shared.res.literataitalic
import de.mivano.mpd.shared.res.literataregular
import de.mivano.mpd.shared.res.literatabold
import de.mivano.mpd.shared.res.literatabolditalic
import de.mivano.mpd.shared.res.literatasemibold
import de.mivano.mpd.shared.res.playwritedevaregular

import org.jetbrains.compose.resources.Font

/** Fallback-Set aus System-Fonts für den Default von [LocalMpdTheme]. */
private val FALLBACK_FONTS = MpdFonts(
    FontFamily.SansSerif,
    FontFamily.Serif,
    FontFamily.Monospace,
    FontFamily.Cursive,
)

/**
 * Must run in composition. Sans and serif each get five faces, mono gets four with no SemiBold
 * face, and handwriting gets a single face. A style that asks mono for SemiBold is therefore
 * served from one of mono's other faces.
 */
@Composable
private fun rememberMpdFonts(): MpdFonts {
    // Font() ist @Composable und lädt die Ressource; remember{} hält MpdFonts stabil,
    // solange sich die Familien nicht ändern.
    val sans = FontFamily(
        Font(Res.font.archivoregular, FontWeight.Normal),
        Font(Res.font.archivoitalic, FontWeight.Normal, FontStyle.Italic),
        Font(Res.font.archivosemibold, FontWeight.SemiBold),
        Font(Res.font.archivobold, FontWeight.Bold),
        Font(Res.font.archivobolditalic, FontWeight.Bold, FontStyle.Italic),
    )
    val serif = FontFamily(
        Font(Res.font.literataregular, FontWeight.Normal),
        Font(Res.font.literataitalic, FontWeight.Normal, FontStyle.Italic),
        Font(Res.font.literatasemibold, FontWeight.SemiBold),
        Font(Res.font.literatabold, FontWeight.Bold),
        Font(Res.font.literatabolditalic, FontWeight.Bold, FontStyle.Italic),
    )
    val mono = FontFamily(
        Font(Res.font.courierprimeregular, FontWeight.Normal),
        Font(Res.font.courierprimeitalic, FontWeight.Normal, FontStyle.Italic),
        Font(Res.font.courierprimebold, FontWeight.Bold),
        Font(Res.font.courierprimebolditalic, FontWeight.Bold, FontStyle.Italic),
    )
    // With no weight or style passed, this single face is registered as FontWeight.Normal and
    // FontStyle.Normal. Every request to this family resolves to it.
    val handwriting = FontFamily(Font(Res.font.playwritedevaregular))
    return remember(sans, serif, mono, handwriting) { MpdFonts(sans, serif, mono, handwriting) }
}

/**
 * Pure mapping with one branch per MpdThemeId and no shared state, so calling it again for the
 * same id builds the same values. Arguments are positional, so their order must match MpdPalette's
 * constructor. Only LIGHT and SEPIA pass false as the final argument; every other branch passes
 * true.
 */
private fun paletteFor(id: MpdThemeId): MpdPalette = when (id) {
    MpdThemeId.DARK -> MpdPalette(
        Color(0xFF0A0A0A), Color(0xFF1A1A1A), Color(0xFF222222),
        Color(0xFFE0E0E0), Color(0xFF888888), Color(0xFF333333),
        Color(0xFF2E75B6), Color(0xFF4F81BD), Color(0x262E75B6),
        Color(0xFFC8922A), Color(0xFFE0A83A), Color(0xFF1A1A1A), Color.White, true,
    )
    // LIGHT shares its seventh and eighth colors with DARK and KACHEL, so those positions match
    // across the three.
    MpdThemeId.LIGHT -> MpdPalette(
        Color(0xFFFAFBFC), Color(0xFFFFFFFF), Color(0xFFEEF2F7),
        Color(0xFF1A2332), Color(0xFF7B8A9E), Color(0xFFE3E9F0),
        Color(0xFF2E75B6), Color(0xFF4F81BD), Color(0xFFD0E4F7),
        Color(0xFFB8860B), Color(0xFFD4A017), Color(0xFF1E3A5F), Color.White, false,
    )
    MpdThemeId.SEPIA -> MpdPalette(
        Color(0xFFF2EAD9), Color(0xFFFDF8EA), Color(0xFFEBE0C8),
        Color(0xFF3D2B1F), Color(0xFF8B6F5E), Color(0xFFC9B89A),
        Color(0xFF7A5C3E), Color(0xFF9A7A5E), Color(0xFFE8DDD0),
        Color(0xFFB8860B), Color(0xFFD4A017), Color(0xFF4A3728), Color(0xFFFDF8EA), false,
    )
    MpdThemeId.NORDIC -> MpdPalette(
        Color(0xFF1E2530), Color(0xFF263040), Color(0xFF2E3A4A),
        Color(0xFFD0DAE8), Color(0xFF7A8FA8), Color(0xFF3A4A5A),
        Color(0xFF5A9FD4), Color(0xFF7AB4E0), Color(0x265A9FD4),
        Color(0xFFD4A84B), Color(0xFFE8C060), Color(0xFF162030), Color(0xFF1E2530), true,
    )
    MpdThemeId.SUNSET -> MpdPalette(
        Color(0xFF1A0A00), Color(0xFF2A1400), Color(0xFF3A1E00),
        Color(0xFFF5E6D0), Color(0xFFA07850), Color(0xFF5A3010),
        Color(0xFFE06020), Color(0xFFE88040), Color(0x26E06020),
        Color(0xFFF0A030), Color(0xFFF8C060), Color(0xFF1A0A00), Color.White, true,
    )
    MpdThemeId.STACK -> MpdPalette(
        Color(0xFF2A1E10), Color(0xFF32231A), Color(0xFF3A2818),
        Color(0xFFE8D8B8), Color(0xFFB8A07A), Color(0xFF3A2818),
        Color(0xFFC8922A), Color(0xFFE0A83A), Color(0x33C8922A),
        Color(0xFFF0C878), Color(0xFFFDF8EA), Color(0xFF2A1E10), Color(0xFF2A1E10), true,
    )
    MpdThemeId.HONEYCOMB -> MpdPalette(
        Color(0xFF2A1D0E), Color(0xFF3A2818), Color(0xFF4A3820),
        Color(0xFFF5E6D0), Color(0xFFC8A070), Color(0xFF5A4028),
        Color(0xFFF0A030), Color(0xFFF8C060), Color(0x33F0A030),
        Color(0xFFF0C878), Color(0xFFFFF0C8), Color(0xFF1A120A), Color(0xFF2A1D0E), true,
    )
    // Filmstrip übernimmt die DARK-Palette; den Unterschied trägt der Style (Mono-Schrift).
    MpdThemeId.FILMSTRIP -> paletteFor(MpdThemeId.DARK)
    // Differs from DARK's shape by passing Color.Transparent in the sixth position, where every
    // other branch passes an explicit hex color.
    MpdThemeId.KACHEL -> MpdPalette(
        Color(0xFF0F0F0F), Color(0xFF1A1A1A), Color(0xFF232323),
        Color(0xFFEDEDED), Color(0xFF8C8C8C), Color.Transparent,
        Color(0xFF2E75B6), Color(0xFF4F81BD), Color(0x262E75B6),
        Color(0xFFC8922A), Color(0xFFE0A83A), Color(0xFF0F0F0F), Color.White, true,
    )
}

/**
 * Only STACK and HONEYCOMB set showSpaceBadge to false, and only KACHEL sets coverFill and
 * minimalCard. Every other theme keeps MpdStyle's defaults for these flags.
 */
private fun styleFor(id: MpdThemeId, f: MpdFonts): MpdStyle = when (id) {
    // Across all branches, coverRatio ranges from 0.56f (SUNSET) to 1.15f (HONEYCOMB), with DARK,
    // NORDIC, STACK, FILMSTRIP and KACHEL at 1.0f. letterSpacing is non-zero only for SEPIA
    // (0.3.sp) and NORDIC (1.9.sp). No branch selects the handwriting family.
    MpdThemeId.DARK -> MpdStyle(
        coverRatio = 1.0f, cardRadius = 3.dp, gridGap = 3.dp,
        titleSize = 14.sp, metaSize = 11.5.sp, letterSpacing = 0.sp,
        titleWeight = FontWeight.SemiBold, fontFamily = f.sans)
    MpdThemeId.LIGHT -> MpdStyle(
        coverRatio = 0.75f, cardRadius = 16.dp, gridGap = 12.dp,
        titleSize = 15.sp, metaSize = 12.5.sp, letterSpacing = 0.sp,
        titleWeight = FontWeight.Medium, fontFamily = f.sans)
    // One of two serif themes, together with STACK. The fontFamily comes from the passed MpdFonts,
    // so it is Literata under MpdTheme and FontFamily.Serif in the LocalMpdTheme default.
    MpdThemeId.SEPIA -> MpdStyle(
        coverRatio = 0.66f, cardRadius = 2.dp, gridGap = 24.dp,
        titleSize = 15.sp, metaSize = 12.sp, letterSpacing = 0.3.sp,
        titleWeight = FontWeight.Normal, fontFamily = f.serif)
    MpdThemeId.NORDIC -> MpdStyle(
        coverRatio = 1.0f, cardRadius = 0.dp, gridGap = 2.dp,
        titleSize = 12.5.sp, metaSize = 11.sp, letterSpacing = 1.9.sp,
        titleWeight = FontWeight.Bold, fontFamily = f.sans)
    MpdThemeId.SUNSET -> MpdStyle(
        coverRatio = 0.56f, cardRadius = 20.dp, gridGap = 12.dp,
        titleSize = 15.5.sp, metaSize = 12.sp, letterSpacing = 0.sp,
        titleWeight = FontWeight.Medium, fontFamily = f.sans)
    // The only theme with a gridGap of 0.dp.
    MpdThemeId.STACK -> MpdStyle(
        coverRatio = 1.0f, cardRadius = 2.dp, gridGap = 0.dp,
        titleSize = 15.sp, metaSize = 12.5.sp, letterSpacing = 0.sp,
        titleWeight = FontWeight.Normal, fontFamily = f.serif, showSpaceBadge = false)
    MpdThemeId.HONEYCOMB -> MpdStyle(
        coverRatio = 1.15f, cardRadius = 10.dp, gridGap = 8.dp,
        titleSize = 14.sp, metaSize = 12.sp, letterSpacing = 0.sp,
        titleWeight = FontWeight.Medium, fontFamily = f.sans, showSpaceBadge = false)
    // Matches DARK value for value except fontFamily = f.mono. Together with FILMSTRIP reusing
    // DARK's palette, the monospace family is the only thing that sets this theme apart.
    MpdThemeId.FILMSTRIP -> MpdStyle(
        coverRatio = 1.0f, cardRadius = 3.dp, gridGap = 3.dp,
        titleSize = 14.sp, metaSize = 11.5.sp, letterSpacing = 0.sp,
        titleWeight = FontWeight.SemiBold, fontFamily = f.mono)
    MpdThemeId.KACHEL -> MpdStyle(
        coverRatio = 1.0f, cardRadius = 14.dp, gridGap = 10.dp,
        titleSize = 14.sp, metaSize = 12.sp, letterSpacing = 0.sp,
        titleWeight = FontWeight.SemiBold, fontFamily = f.sans,
        coverFill = true, minimalCard = true)
}

/** Theme, Palette, Style und Fonts, die [MpdTheme] per [LocalMpdTheme] bereitstellt. */
data class MpdThemeSpec(
    val id: MpdThemeId,
    val palette: MpdPalette,
    val style: MpdStyle,
    val fonts: MpdFonts = FALLBACK_FONTS,
)

/** Liest die Werte des aktiven Themes aus [LocalMpdTheme]. */
object Mpd {
    /**
     * Each getter reads the whole spec from LocalMpdTheme and returns one field. Because the local
     * is static, readers are not tracked one by one; when MpdTheme provides a changed spec, its
     * entire content recomposes.
     */
    val themeId: MpdThemeId @Composable @ReadOnlyComposable get() = LocalMpdTheme.current.id
    val colors: MpdPalette @Composable @ReadOnlyComposable get() = LocalMpdTheme.current.palette
    val style: MpdStyle @Composable @ReadOnlyComposable get() = LocalMpdTheme.current.style
    val fonts: MpdFonts @Composable @ReadOnlyComposable get() = LocalMpdTheme.current.fonts
}

/** Aktive Theme-Parameter. */
val LocalMpdTheme: ProvidableCompositionLocal<MpdThemeSpec> = staticCompositionLocalOf {
    // Used only where no MpdTheme sits above the reader. Both styleFor and the spec get
    // FALLBACK_FONTS here, so style.fontFamily and fonts refer to the same system families.
    MpdThemeSpec(MpdThemeId.DEFAULT, paletteFor(MpdThemeId.DEFAULT), styleFor(MpdThemeId.DEFAULT, FALLBACK_FONTS))
}

/**
 * Baut das [ColorScheme] aus der [MpdPalette] der [id] und stellt Palette, Style und Fonts
 * per [LocalMpdTheme] bereit.
 */
@Composable
fun MpdTheme(id: MpdThemeId, content: @Composable () -> Unit) {
    // Recomputed on every recomposition of MpdTheme rather than remembered. A different id
    // therefore takes effect on the next pass.
    val p = paletteFor(id)
    // The same resource-backed families feed styleFor, the published spec and the typography.
    // Style, Mpd.fonts and Material text therefore all share one font set.
    val fonts = rememberMpdFonts()
    // Basis dunkel/hell; darauf die Palette-Tokens: primary←blue, onPrimary←textOnAccent, surface←surface,
    // outline←border, surfaceVariant←surfaceAlt. Die Container-Rollen kommen aus den vorhandenen Tokens.
    val base = if (p.dark) darkColorScheme() else lightColorScheme()
    // The five surfaceContainer levels collapse onto three palette tokens. Lowest gets bg, Low and
    // the plain container get surface, and High and Highest both get surfaceAlt. Components using
    // neighbouring levels can therefore look identical.
    val scheme = base.copy(
        primary = p.blue, onPrimary = p.textOnAccent,
        secondary = p.blueMid, secondaryContainer = p.bluePale, onSecondaryContainer = p.text,
        background = p.bg, onBackground = p.text,
        surface = p.surface, onSurface = p.text,
        surfaceVariant = p.surfaceAlt, onSurfaceVariant = p.muted, outline = p.border,
        surfaceContainer = p.surface, surfaceContainerHigh = p.surfaceAlt,
        surfaceContainerHighest = p.surfaceAlt, surfaceContainerLow = p.surface,
        surfaceContainerLowest = p.bg)
    // Passes the resource fonts into styleFor, so style.fontFamily here points at bundled fonts,
    // unlike the default spec in LocalMpdTheme.
    CompositionLocalProvider(
        LocalMpdTheme provides MpdThemeSpec(id, p, styleFor(id, fonts), fonts)) {
        // Material text styles always use the sans family. The serif, mono and handwriting
        // families reach the UI only through LocalMpdTheme, for example via the style's fontFamily.
        MaterialTheme(colorScheme = scheme, typography = typografie(fonts.sans), content = content)
    }
}

/** Material-Typografie mit [sans] als Schrift für alle Stile. */
private fun typografie(sans: FontFamily): Typography {
    // Starts from the stock Material 3 type scale, so sizes, weights, line heights and letter
    // spacing stay at library defaults. All fifteen styles change only their fontFamily to sans.
    val base = Typography()
    return base.copy(
        displayLarge = base.displayLarge.copy(fontFamily = sans),
        displayMedium = base.displayMedium.copy(fontFamily = sans),
        displaySmall = base.displaySmall.copy(fontFamily = sans),
        headlineLarge = base.headlineLarge.copy(fontFamily = sans),
        headlineMedium = base.headlineMedium.copy(fontFamily = sans),
        headlineSmall = base.headlineSmall.copy(fontFamily = sans),
        titleLarge = base.titleLarge.copy(fontFamily = sans),
        titleMedium = base.titleMedium.copy(fontFamily = sans),
        titleSmall = base.titleSmall.copy(fontFamily = sans),
        bodyLarge = base.bodyLarge.copy(fontFamily = sans),
        bodyMedium = base.bodyMedium.copy(fontFamily = sans),
        bodySmall = base.bodySmall.copy(fontFamily = sans),
        labelLarge = base.labelLarge.copy(fontFamily = sans),
        labelMedium = base.labelMedium.copy(fontFamily = sans),
        labelSmall = base.labelSmall.copy(fontFamily = sans),
    )
}
