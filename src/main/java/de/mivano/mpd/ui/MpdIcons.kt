/*
 * Maps the roles the UI needs, such as back arrow, trash or settings, to Material Icons vectors,
 * so screens ask for a role and the concrete glyph is chosen in one place. Every entry is a getter
 * with no backing field, so each access reads the Material icon property again and nothing is
 * stored in the object. All entries use the outlined style except star, which is filled. arrowBack
 * is the only auto-mirrored one.
 */
package de.mivano.mpd.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.material.icons.outlined.Audiotrack
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Create
import androidx.compose.material.icons.outlined.Crop
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.HorizontalRule
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.OpenWith
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material.icons.outlined.Terrain
import androidx.compose.material.icons.outlined.Title
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.ui.graphics.vector.ImageVector

/** Die Icons der App, nach ihrer Rolle benannt (Material Icons). */
object MpdIcons {
    val albumsGrid: ImageVector get() = Icons.Outlined.GridView
    /**
     * Auto-mirrored, so in a right-to-left layout direction the arrow points the other way. The
     * lightbox also reuses it as its next arrow by rotating it 180 degrees, so changing this glyph
     * changes both of its arrow buttons.
     */
    val arrowBack: ImageVector get() = Icons.AutoMirrored.Outlined.ArrowBack
    val audio: ImageVector get() = Icons.Outlined.Audiotrack
    val barChart: ImageVector get() = Icons.Outlined.BarChart
    val book: ImageVector get() = Icons.Outlined.Book
    val calendar: ImageVector get() = Icons.Outlined.CalendarMonth
    val camera: ImageVector get() = Icons.Outlined.PhotoCamera
    val chat: ImageVector get() = Icons.Outlined.ChatBubbleOutline
    val check: ImageVector get() = Icons.Outlined.Check
    val clock: ImageVector get() = Icons.Outlined.Schedule
    val compass: ImageVector get() = Icons.Outlined.Explore
    val crop: ImageVector get() = Icons.Outlined.Crop
    /**
     * The Close glyph; there is no separate close entry.
     */
    val cross: ImageVector get() = Icons.Outlined.Close
    val document: ImageVector get() = Icons.Outlined.Description
    /**
     * edit and pencil (Create) are two distinct glyphs, so changing one leaves the other as it is.
     */
    val edit: ImageVector get() = Icons.Outlined.Edit
    val flipH: ImageVector get() = Icons.Outlined.SwapHoriz
    val flipV: ImageVector get() = Icons.Outlined.SwapVert
    val folder: ImageVector get() = Icons.Outlined.Folder
    val history: ImageVector get() = Icons.Outlined.History
    val info: ImageVector get() = Icons.Outlined.Info
    /**
     * Also used for the contribution button in AppHeader.
     */
    val link: ImageVector get() = Icons.Outlined.Link
    val lockClosed: ImageVector get() = Icons.Outlined.Lock
    val map: ImageVector get() = Icons.Outlined.Map
    val maximize: ImageVector get() = Icons.Outlined.Fullscreen
    val moreVert: ImageVector get() = Icons.Outlined.MoreVert
    val mountain: ImageVector get() = Icons.Outlined.Terrain
    val move: ImageVector get() = Icons.Outlined.OpenWith
    val pencil: ImageVector get() = Icons.Outlined.Create
    val pin: ImageVector get() = Icons.Outlined.Place
    val play: ImageVector get() = Icons.Outlined.PlayArrow
    /**
     * AddAPhoto, a different glyph from camera.
     */
    val plusCamera: ImageVector get() = Icons.Outlined.AddAPhoto
    val search: ImageVector get() = Icons.Outlined.Search
    val separatorLine: ImageVector get() = Icons.Outlined.HorizontalRule
    val settings: ImageVector get() = Icons.Outlined.Settings
    val share: ImageVector get() = Icons.Outlined.Share
    /**
     * Icons.Default is the filled set, so this renders solid next to the outlined icons.
     */
    val star: ImageVector get() = Icons.Default.Star
    val storage: ImageVector get() = Icons.Outlined.Storage
    val textT: ImageVector get() = Icons.Outlined.Title
    val tour: ImageVector get() = Icons.Outlined.Route
    val trash: ImageVector get() = Icons.Outlined.Delete
    /**
     * Used for the users button in AppHeader, which only the admin role sees.
     */
    val users: ImageVector get() = Icons.Outlined.Group
    val video: ImageVector get() = Icons.Outlined.Videocam
}
