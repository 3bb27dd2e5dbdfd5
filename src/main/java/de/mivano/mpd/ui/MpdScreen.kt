package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.mivano.mpd.ui.theme.Mpd

/**
 * A full-screen page with a shared header: a back button on the left, a
 * slot for whatever fills the rest of the header row, and the body directly
 * below it inside [content].
 *
 * `onBack` is what the system back key does while this screen is up; it
 * defaults to `onClose`, the same action as the header's back button.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MpdScreen(
    backDescription: String,
    onClose: () -> Unit,
    onBack: () -> Unit = onClose,
    background: Color = Mpd.colors.bg,
    backgroundBrush: Brush? = null,
    backTint: Color = Mpd.colors.text,
    headerPadding: PaddingValues = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
    // false lets the background extend under the navigation bar area.
    navigationBarsPadding: Boolean = true,
    header: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    BackHandler(onBack = onBack)

    // Registered on every composition of this screen, so the system back key runs onBack rather
    // than the default back handling for as long as the screen is shown.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (backgroundBrush != null) Modifier.background(backgroundBrush)
                else Modifier.background(background),
            )
            .statusBarsPadding()
            .then(if (navigationBarsPadding) Modifier.navigationBarsPadding() else Modifier),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(headerPadding), verticalAlignment = Alignment.CenterVertically) {
            // The header button always calls onClose, even when a different onBack is passed for
            // the system back key.
            BackButton(backDescription, backTint, onClick = onClose)
            // Header items are laid out in the same row after the back button, so they start to
            // its right.
            header()
        }
        // The body sits directly under the header row and takes the column's remaining space.
        content()
    }
}

/** Semi-bold title text for a screen header. */
@Composable
fun ScreenTitle(text: String, size: TextUnit = 19.sp, modifier: Modifier = Modifier, fontFamily: FontFamily? = null) {
    Text(text, modifier, color = Mpd.colors.text, fontSize = size, fontWeight = FontWeight.SemiBold, fontFamily = fontFamily)
}

/**
 * The four-way loading/error/empty/content shape for one fetched result —
 * `error` is checked first so a failure is never mistaken for an empty result,
 * `null` data means loading, and `isEmpty` decides whether loaded data counts
 * as empty (never, by default).
 */
@Composable
fun <T> LoadState(
    error: String?,
    data: T?,
    isEmpty: (T) -> Boolean = { false },
    errorContent: @Composable (String) -> Unit,
    loading: @Composable () -> Unit,
    empty: @Composable () -> Unit = {},
    content: @Composable (T) -> Unit,
) {
    when {
        error != null -> errorContent(error)
        data == null -> loading()
        // isEmpty is only asked once data is non-null and there is no error.
        isEmpty(data) -> empty()
        else -> content(data)
    }
}

/**
 * A full-size centered box — the shape behind [LoadingCenter] and
 * [ErrorCenter]. [content] rides inside the box, so
 * [androidx.compose.foundation.layout.BoxScope] extras like `Modifier.align`
 * apply.
 */
@Composable
fun CenterBox(modifier: Modifier = Modifier.fillMaxSize(), content: @Composable BoxScope.() -> Unit) {
    // The second positional argument is the box's content alignment, so children without their own
    // align sit centered.
    Box(modifier, Alignment.Center, content = content)
}

/** The same centered full-size box around a bare spinner. */
@Composable
fun LoadingCenter(modifier: Modifier = Modifier.fillMaxSize(), size: Dp? = null) {
    // null = the material spinner's default diameter.
    CenterBox(modifier) {
        CircularProgressIndicator(modifier = if (size != null) Modifier.size(size) else Modifier)
    }
}

/** The same centered full-size box around a padded error message. */
@Composable
fun ErrorCenter(
    text: String,
    color: Color,
    modifier: Modifier = Modifier.fillMaxSize(),
    padding: Dp = 32.dp,
    fontSize: TextUnit = TextUnit.Unspecified,
) {
    // Unspecified = inherit.
    CenterBox(modifier) {
        Text(text, Modifier.padding(padding), color = color, fontSize = fontSize)
    }
}
