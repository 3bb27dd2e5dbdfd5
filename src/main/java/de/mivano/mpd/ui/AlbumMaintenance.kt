package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.BackupEntry
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.backups_hint
import de.mivano.mpd.shared.res.backups_title
import de.mivano.mpd.shared.res.common_cancel
import de.mivano.mpd.shared.res.common_close
import de.mivano.mpd.shared.res.common_delete
import de.mivano.mpd.shared.res.common_error
import de.mivano.mpd.shared.res.common_no_backups
import de.mivano.mpd.shared.res.common_restore
import de.mivano.mpd.shared.res.delete_album_body
import de.mivano.mpd.shared.res.delete_album_confirm
import de.mivano.mpd.shared.res.delete_album_title
import de.mivano.mpd.shared.res.restore_body
import de.mivano.mpd.shared.res.restore_title
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Album-Verwaltung: Backups einsehen/wiederherstellen und das Album endgültig
 * löschen.
 */

@Composable
fun BackupsDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    // Without an open album there is nothing to list, so the dialog renders nothing; the caller's
    // dismiss flag stays set until it clears it.
    val album = vm.openAlbum ?: return
    val scope = rememberCoroutineScope()
    // Null means the list has not arrived yet. An empty list means the server returned no backups.
    var backups by remember { mutableStateOf<List<BackupEntry>?>(null) }
    // Holds the failure's message. It can itself be null, since a throwable need not carry a
    // message.
    var fehler by remember { mutableStateOf<String?>(null) }
    var confirmRestore by remember { mutableStateOf<BackupEntry?>(null) }
    // One flag for the whole dialog. While any restore runs, every row shows a spinner instead of
    // its restore button, so a second restore cannot be started from the list.
    var busy by remember { mutableStateOf(false) }

    // Remembered per view model and album, so recompositions reuse the same suspend lambda instead
    // of building a new one each time.
    val load = remember(vm, album) {
        suspend {
            // runCatching turns any failure of the list call into the error state. A success
            // replaces the list and leaves an earlier error untouched.
            runCatching { vm.api.listBackups(vm.baseUrl, album.summary.space, album.summary.name) }
                .onSuccess { backups = it }
                .onFailure { fehler = it.message }
        }
    }
    // Keyed only on the album name, so the list is fetched once when the dialog opens and again
    // only if the open album's name changes.
    LaunchedEffect(album.summary.name) { load() }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.common_close)) } },
        title = { Text(stringResource(Res.string.backups_title)) },
        text = {
            LoadState(fehler, backups, { it.isEmpty() }, empty = { Text(stringResource(Res.string.common_no_backups)) },
                loading = { CircularProgressIndicator(modifier = Modifier.size(24.dp)) },
                errorContent = { Text(stringResource(Res.string.common_error), color = MpdRed) }) { liste ->
                Column {
                    // Hint text sits above the list inside the loaded-content slot, so it appears
                    // only once backups have loaded.
                    Text(stringResource(Res.string.backups_hint),
                        color = MpdMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
                    LazyColumn(
                        // verschachtelte Liste in einer Column => feste Höhe
                        modifier = Modifier.fillMaxWidth().height(300.dp),
                    ) {
                        // Keys must be unique in a LazyColumn, so two backups with the same
                        // filename in one response would fail here.
                        items(liste, key = { it.filename }) { b ->
                            ReadRow(b.filename, "${formatBackupDate(b.created)} · ${b.files.joinToString(" ")}") {
                                // The detail line joins the formatted creation time and the
                                // backup's file names with spaces. The restore button only stages
                                // the entry; nothing is restored until the second dialog confirms.
                                if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                                else HoverTextButton(stringResource(Res.string.common_restore), MpdBlue) { confirmRestore = b }
                            }
                        }
                    }
                }
            }
        },
    )

    // A second dialog stacks on the first while an entry is staged. Confirming clears the stage
    // first, which closes it at once, then marks busy for the duration of the suspend restore
    // call.
    confirmRestore?.let { b ->
        AlertDialog(
            onDismissRequest = { confirmRestore = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmRestore = null; busy = true
                    scope.launch { vm.restoreBackup(album, b, onDismiss); busy = false }
                }) { Text(stringResource(Res.string.common_restore)) }
            },
            dismissButton = { TextButton(onClick = { confirmRestore = null }) { Text(stringResource(Res.string.common_cancel)) } },
            title = { Text(stringResource(Res.string.restore_title)) },
            text = { Text(stringResource(Res.string.restore_body, formatBackupDate(b.created))) },
        )
    }
}

/** Backup-Zeitstempel "2026-07-17T14:20:00+02:00" -> "17.07.2026 14:20". */
private fun formatBackupDate(iso: String): String {
    return try {
        // Cutting at the first "+" and then at "Z" drops the zone part, so a value ending in
        // "+hh:mm" or "Z" becomes a plain local date-time. The time is shown as written, not
        // converted.
        val dt = LocalDateTime.parse(iso.substringBefore("+").substringBefore("Z"))
        dt.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
    } catch (_: Throwable) {
        // Any parse failure shows the raw string. For example, an offset with a minus sign is not
        // cut off, so parsing fails and the original text is displayed.
        iso
    }
}

@Composable
fun DeleteAlbumDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    val album = vm.openAlbum ?: return
    // Uses the album title, or the album name when the title is blank; the user must type this
    // text to unlock deletion.
    val expected = album.title.ifBlank { album.summary.name }
    var typed by remember { mutableStateOf("") }
    // Surrounding spaces are ignored, but the comparison is case-sensitive. For a title "Sommer",
    // typing " Sommer " enables the button; typing "sommer" does not.
    val erlaubt = typed.trim() == expected
    // The confirm action closes the dialog before asking the view model to delete. Its callback
    // routes the view model's message to vm.meldung.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // rot, sobald der Name stimmt; sonst gedämpft
            TextButton(enabled = erlaubt, onClick = {
                onDismiss()
                vm.deleteCurrentAlbum { vm.meldung(it) }
            }) { Text(stringResource(Res.string.common_delete),
                color = if (erlaubt) MpdRed else MpdMuted) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.common_cancel)) } },
        title = { Text(stringResource(Res.string.delete_album_title)) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text(stringResource(Res.string.delete_album_body))
                Text(stringResource(Res.string.delete_album_confirm), color = MpdMuted,
                    fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
                // Shows the exact text to type, so the user can copy it character for character.
                Text("„$expected“", color = MpdGoldLt, fontSize = 13.sp)
                OutlinedTextField(value = typed, onValueChange = { typed = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp), singleLine = true)
            }
        },
    )
}

/** Listenzeile: Titel, darunter gedämpft die Details, rechts [trailing]. */
@Composable
fun ReadRow(title: String, detail: String, trailing: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the text column all width left over after the trailing slot, which
        // keeps its natural size on the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Details may wrap to two lines before being cut with an ellipsis; the title is
            // limited to one.
            Text(detail, color = MpdMuted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        trailing()
    }
}

/** Text-Knopf in [color], der unter dem Mauszeiger hinterlegt wird. */
@Composable
fun HoverTextButton(text: String, color: Color, onClick: () -> Unit) {
    // Remembered so the same source survives recomposition. Handing it to the TextButton makes the
    // hover state track that button.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    TextButton(onClick = onClick, interactionSource = source,
        modifier = Modifier.background(if (hovered) color.copy(alpha = 0.12f) else Color.Transparent, RoundedCornerShape(6.dp))) {
        Text(text, color = color)
    }
}
