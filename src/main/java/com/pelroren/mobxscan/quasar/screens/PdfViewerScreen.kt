/*
 * Displays a PDF bundled in the app's assets as a vertical list of page images. produceState
 * starts with no pages and renders the whole document on the IO dispatcher, then replaces the list
 * in one step, so the list stays empty until every page is done. renderPdfPages copies the asset
 * to the cache directory and opens it with PdfRenderer. It renders each page in turn onto a white
 * bitmap, closing each page with use before opening the next.
 */
package com.pelroren.mobxscan.quasar.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Shows the pages of a PDF from the app's assets under [title], one image per page.
 */
@Composable
fun PdfViewerScreen(navController: NavController, assetFileName: String, title: String) {
    val context = LocalContext.current
    // Keyed on assetFileName: a different file restarts the producer, while recomposition with the
    // same name keeps the pages already rendered.
    val pages by produceState(emptyList<Bitmap>(), assetFileName) {
        value = withContext(Dispatchers.IO) { renderPdfPages(context, assetFileName) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        ScreenHeader(
            title = title,
            onBack = { navController.popBackStack() },
            backIcon = ComposableSingletonsPdfViewerScreenKt.backIcon
        )
        // All bitmaps are already held in memory; the LazyColumn only limits how many are composed
        // at once.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Descriptions are 1-based, so index 0 is announced as "Page 1".
            itemsIndexed(pages) { index, page ->
                Image(
                    bitmap = page.asImageBitmap(),
                    contentDescription = "Page ${index + 1}",
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

/**
 * Renders every page of the asset PDF to a bitmap at twice the page's size in points.
 * PdfRenderer needs a seekable file, so the asset is copied to the cache first.
 */
private fun renderPdfPages(context: Context, assetFileName: String): List<Bitmap> {
    // The cache copy takes the asset's own name and is overwritten each time the document is
    // rendered.
    val file = File(context.cacheDir, assetFileName)
    context.assets.open(assetFileName).use { input -> file.outputStream().use { input.copyTo(it) } }
    // PdfRenderer allows one open page at a time. use closes each page before the next openPage,
    // and it closes the renderer, which owns and closes the file descriptor, at the end.
    return PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
        (0 until renderer.pageCount).map { index ->
            renderer.openPage(index).use { page ->
                val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                // Pages are drawn onto white paper; PdfRenderer leaves the background untouched.
                bitmap.eraseColor(Color.WHITE)
                // With null clip and transform the page is scaled to fill the whole bitmap, so the
                // doubled size gives two pixels per point: a 612 × 792 point page becomes a 1224 ×
                // 1584 bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun PdfViewerScreenPreview() {
    ComposableSingletonsPdfViewerScreenKt.screenPreview()
}
