package de.mivano.mpd.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.exif_locked_module
import org.jetbrains.compose.resources.stringResource

@Composable
private fun ExifGroupHeader(icon: ImageVector, label: String) {
    Row(
        modifier = Modifier.padding(top = 18.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon; the label text already names the group.
        Icon(icon, null, tint = MpdBlue, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(label, color = MpdText, fontSize = 15.sp)
    }
}

@Composable
private fun ExifRow(label: String, value: String, locked: Boolean = false, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed 120dp label width makes values start at the same x across rows, forming a column.
        Text(
            label,
            color = MpdMuted,
            fontSize = 14.sp,
            modifier = Modifier.width(120.dp)
        )
        Text(
            value,
            color = if (onClick != null) MpdBlue else MpdText, // blue only for clickable values
            fontSize = 14.sp,
        )
        if (locked) {
            // The lock carries a localized description because it is the only signal of the locked
            // state.
            Icon(MpdIcons.lockClosed, stringResource(Res.string.exif_locked_module), tint = MpdMuted,
                modifier = Modifier.padding(start = 8.dp).size(14.dp))
        }
    }
}
