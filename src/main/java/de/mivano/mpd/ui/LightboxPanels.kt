package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.ExifData
import de.mivano.mpd.api.Photo
import de.mivano.mpd.api.Resolution
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.exif_album
import de.mivano.mpd.shared.res.exif_err_unreadable
import de.mivano.mpd.shared.res.exif_file
import de.mivano.mpd.shared.res.exif_load_failed
import de.mivano.mpd.shared.res.exif_no_album
import de.mivano.mpd.shared.res.exif_only_device
import de.mivano.mpd.shared.res.exif_resolution
import de.mivano.mpd.state.Texte
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

@Composable
fun ExifPanel(
    vm: AppViewModel,
    photo: Photo,
    readOnly: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    sideways: Boolean = false,
) {
    val density = androidx.compose.ui.platform.LocalDensity.current.density
    // Keyed by the file name, so opening another photo clears the old metadata and error instead
    // of showing them while the new load runs.
    var exif by remember(photo.file) { mutableStateOf<ExifData?>(null) }
    var error by remember(photo.file) { mutableStateOf<String?>(null) }
    var pull by remember { mutableStateOf(0f) }

    // Restarts whenever the file changes. A load still running for the previous file is cancelled,
    // so its result cannot land in the new photo's state.
    LaunchedEffect(photo.file) {
        if (photo.isLocal) {
            // The local file is read on the IO dispatcher so the read does not block composition.
            val local = withContext(Dispatchers.IO) { loadLocalExif(vm, photo) }
            when {
                // A null result is reported as unreadable. An error string inside the result is
                // shown as it stands.
                local == null -> error = Texte.t(Res.string.exif_err_unreadable)
                local.error != null -> error = local.error
                else -> exif = local
            }
        } else {
            runCatching { vm.api.exif(vm.baseUrl, photo.space, photo.album, photo.file) }
                .onSuccess { exif = it }
                .onFailure { error = it.message }
        }
    }

    // Pull down at the top of the content behaves like swiping the panel away.
    val scroll = androidx.compose.foundation.rememberScrollState()
    // Only leftover downward scroll counts. The content must already be at the top (scroll.value
    // == 0). Offset.Zero is returned so nothing is consumed.
    val pull_connection = remember {
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (available.y > 0f && scroll.value == 0) {
                    pull += available.y
                    // The threshold is in dp converted to pixels. At density 2.75, 80 dp is 220 px
                    // of pull.
                    if (pull > 80f * density) {
                        pull = 0f
                        onDismiss()
                    }
                }
                return Offset.Zero
            }

            /**
             * Resetting when a fling ends keeps several short pulls from adding up to a dismiss.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                pull = 0f
                return Velocity.Zero
            }
        }
    }

    val shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
    Box(
        modifier = modifier
            .then(
                if (sideways) {
                    Modifier.statusBarsPadding().displayCutoutPadding()
                } else {
                    // Portrait rounds only the top corners. Landscape pads for the status bar and
                    // cutout instead.
                    Modifier.clip(shape)
                },
            )
            .background(Color(0xFF141414))
            .navigationBarsPadding()
            .then(
                if (sideways) {
                    // A right swipe closes the panel.
                    Modifier.pointerInput(Unit) {
                        // Any leftward step resets the total to 0, so only one unbroken rightward
                        // drag of 80 dp closes the panel.
                        var dx = 0f
                        detectHorizontalDragGestures(
                            onDragStart = { dx = 0f },
                            onHorizontalDrag = { change, amount ->
                                change.consume()
                                dx = if (amount > 0f) dx + amount else 0f
                                if (dx > 80f * density) {
                                    // Spent for the rest of this drag, so it fires once.
                                    dx = Float.NEGATIVE_INFINITY
                                    onDismiss()
                                }
                            },
                        )
                    }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // nestedScroll sits outside verticalScroll so the connection receives the scroll's
        // leftover deltas.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .nestedScroll(pull_connection)
                .verticalScroll(scroll)
                // Landscape: the grip lives at the left edge, so the text needs room for it.
                .padding(start = if (sideways) 34.dp else 20.dp, end = 20.dp),
        ) {
            // Portrait keeps the grip at the top; in landscape the grip sits at the left edge.
            if (!sideways) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 14.dp)
                        .pointerInput(sideways) {
                            // Same scheme with a lower 60 dp threshold. The total grows only while
                            // the drag keeps moving away, and any step back resets it.
                            var dy = 0f
                            detectDragGestures(
                                onDragStart = { dy = 0f },
                                onDrag = { change, drag ->
                                    change.consume()
                                    val away = if (sideways) drag.x else drag.y
                                    dy = if (away > 0f) dy + away else 0f
                                    if (dy > 60f * density) {
                                        // Spent for the rest of this drag, see the horizontal branch above.
                                        dy = Float.NEGATIVE_INFINITY
                                        onDismiss()
                                    }
                                },
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier.width(44.dp).height(5.dp)
                            .clip(RoundedCornerShape(3.dp)).background(MpdMuted),
                    )
                }
            }
            Text(photo.file, color = MpdText, fontSize = 16.sp)
            Spacer(Modifier.height(8.dp))
            ExifRow(stringResource(Res.string.exif_file), photo.file)
            val albumText = when {
                photo.isLocal -> stringResource(Res.string.exif_only_device)
                // A referenced photo names its folder.
                photo.referenced -> photo.album
                else -> stringResource(Res.string.exif_no_album)
            }
            ExifRow(stringResource(Res.string.exif_album), albumText)
            // Dimensions are shown when known.
            photo.resolution?.takeIf { it.width > 0 }?.let { r: Resolution ->
                ExifRow(stringResource(Res.string.exif_resolution), "${r.width} × ${r.height}")
            }
            // Copied into locals so the when branches can smart-cast the delegated state.
            val err = error
            val data = exif
            // An error takes precedence over data. While neither is set, a spinner fills an 80 dp
            // area.
            when {
                err != null -> Text(stringResource(Res.string.exif_load_failed, err), color = MpdRed, fontSize = 14.sp)
                data == null -> Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(26.dp))
                }
                else -> {
                    ExifGroups(vm, data)
                    // Editing is for files the server owns; device photos have no server to write to.
                    if (!readOnly && !photo.isLocal &&
                        Regex(""".*\.jpe?g$""").matches(photo.file.lowercase())
                    ) {
                        ExifEditGroup(vm, photo, data, onDismiss)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
        // In landscape the grip sits at the left edge and takes the swipe to close.
        if (sideways) {
            // This Box is declared after the Column, so it draws above the text and gets touches
            // in its 140 dp strip first.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .height(140.dp)
                    .padding(horizontal = 9.dp)
                    .pointerInput(Unit) {
                        // Only rightward drag adds up, and it must pass 60 dp. Any leftward step
                        // starts the count over.
                        var dx = 0f
                        detectDragGestures(
                            onDragStart = { dx = 0f },
                            onDrag = { change, drag ->
                                change.consume()
                                dx = if (drag.x > 0f) dx + drag.x else 0f
                                if (dx > 60f * density) {
                                    // Spent for the rest of this drag, see the horizontal branch above.
                                    dx = Float.NEGATIVE_INFINITY
                                    onDismiss()
                                }
                            },
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier.width(5.dp).height(44.dp)
                        .clip(RoundedCornerShape(3.dp)).background(MpdMuted),
                )
            }
        }
    }
}
