package de.mivano.mpd.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

object PdfViewerOverlayContent {
    // Shows the given error text in the theme's error color.
    val errorContent: @Composable (String) -> Unit = {
        ErrorCenter(it, MaterialTheme.colorScheme.error, padding = 24.dp)
    }

    val loading: @Composable () -> Unit = {
        LoadingCenter()
    }

    // Lists every page of the document, each sized from the available width and height in pixels.
    val pagesContent: @Composable (PdfDokument) -> Unit = { rend ->
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Read once so both pixel sizes and the density passed on agree.
            val dichte = LocalDensity.current
            // Constraints are in dp; the current density turns them into pixels, e.g. 360.dp at
            // density 3.0 gives 1080 px.
            val breitePx = with(dichte) { maxWidth.toPx() }
            val hoehePx = with(dichte) { maxHeight.toPx() }
            LazyColumn(Modifier.fillMaxSize()) {
                // One item per page index from 0 below seiten; zero pages leave the list empty.
                items(rend.seiten) { index ->
                    PdfPage(rend, index, breitePx, hoehePx, dichte.density)
                }
            }
        }
    }
}
