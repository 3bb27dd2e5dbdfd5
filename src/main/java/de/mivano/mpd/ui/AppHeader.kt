/*
 * Builds the top bar as a single row: logo and title on the left, then a weighted spacer, then the
 * caller's optional trailing content and a run of icon buttons against the right edge. Each button
 * only sets a flag or calls a method on the shared AppViewModel, so what actually opens depends on
 * whoever reads those flags; the header itself keeps no state. Which buttons appear is worked out
 * again on each recomposition from the view model's contribution rights and the role in WhoAmI.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.WhoAmI
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.header_contrib
import de.mivano.mpd.shared.res.header_settings
import de.mivano.mpd.shared.res.header_users
import de.mivano.mpd.shared.res.mpd_logo
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Kopfzeile mit den Wegen zu den Overlays, die Main zeichnet: Plus-Module nur über
 * [AppViewModel.tryOpenModule], Beitragslinks nach canContribLink, Benutzer nur für Admins.
 * [trailing] steht vor den Knöpfen (AlbumsScreen: Statistik-Pillen auf dem Tablet).
 */
@Composable
fun AppHeader(vm: AppViewModel, who: WhoAmI, trailing: (@Composable () -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().background(MpdHeaderBg).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the logo as decorative for accessibility services, so
        // the title text carries the meaning.
        Image(painterResource(Res.drawable.mpd_logo), null, Modifier.size(28.dp))
        Spacer(Modifier.width(10.dp))
        Text("My Photo Diary", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // The weight-1 spacer takes all free width, so everything after it, trailing content
        // included, is packed against the right edge.
        Spacer(Modifier.weight(1f))
        trailing?.invoke()
        // Each key must exist in MODULE_INFOS, because getValue below throws
        // NoSuchElementException for a missing key. List order is button order. Trails calls
        // openTrailsAt directly instead of going through tryOpenModule.
        val plusModule = listOf<Pair<String, () -> Unit>>(
            "memories" to MemoriesCarouselTryOpen(vm),
            "tours" to { vm.tryOpenModule("tours") { vm.toursOpen = true } },
            "trails" to { vm.openTrailsAt(null) },
            "stats" to { vm.tryOpenModule("stats") { vm.stats.open = true } },
            "search" to { vm.tryOpenModule("search") { vm.search.open = true } },
        )
        for ((key, open) in plusModule) {
            val info = MODULE_INFOS.getValue(key)
            HeaderButton(info.icon, stringResource(info.name), open)
        }
        // Shown if either space allows a link, so a user with only personal rights still gets the
        // button.
        if (vm.canContribLink("shared") || vm.canContribLink("personal")) {
            HeaderButton(MpdIcons.link, stringResource(Res.string.header_contrib)) { vm.contribOpen = true }
        }
        // Exact, case-sensitive string match; any other role value hides the users button.
        if (who.role == "admin") {
            HeaderButton(MpdIcons.users, stringResource(Res.string.header_users)) { vm.users.open = true }
        }
        HeaderButton(MpdIcons.settings, stringResource(Res.string.header_settings)) { vm.settingsOpen = true }
    }
}

@Composable
private fun HeaderButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The label doubles as the icon's content description, so it is what screen readers announce
    // for the button.
    IconButton(onClick = onClick) { Icon(icon, label, Modifier.size(22.dp), tint = Color.White) }
}
