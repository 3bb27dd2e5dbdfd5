package de.mivano.mpd.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.calendar_album
import de.mivano.mpd.shared.res.calendar_next
import de.mivano.mpd.shared.res.calendar_prev
import de.mivano.mpd.shared.res.calendar_today
import de.mivano.mpd.shared.res.common_close

import org.jetbrains.compose.resources.stringResource

/**
 * Each lambda captures nothing, so one shared instance is built once and reused on every
 * recomposition.
 */
internal object `ComposableSingletons$AlbumCalendarDialogKt` {
  /**
   * The RowScope receiver lets these labels fill Row-based content slots; the text is resolved
   * during composition.
   */
  internal val `lambda$-1736323796`: @Composable RowScope.() -> Unit = { Text(text = stringResource(Res.string.common_close)) }

  internal val `lambda$905973195`: @Composable RowScope.() -> Unit = { Text(text = stringResource(Res.string.calendar_album)) }

  internal val `lambda$-522623034`: @Composable RowScope.() -> Unit = { Text(text = stringResource(Res.string.calendar_today)) }

  /**
   * Same 22.dp size as the next-arrow icon, so the pair matches.
   */
  internal val `lambda$135892483`: @Composable () -> Unit = @Composable {
    Icon(MpdIcons.arrowBack, contentDescription = stringResource(Res.string.calendar_prev), modifier =
        Modifier.size(22.dp))
  }

  internal val `lambda$-1643487764`: @Composable () -> Unit = @Composable {
    // The back arrow, mirrored horizontally so it points forward
    Icon(MpdIcons.arrowBack, contentDescription = stringResource(Res.string.calendar_next), modifier =
        Modifier.size(22.dp).graphicsLayer { scaleX = -1f })
  }
}
