/*
 * Full-screen dialog that hosts a WebView on an image search for the artist's name followed by
 * "artist". The composable shares its state holders with helper objects: PageLoadClient receives
 * isLoadingPage and currentUrl, and LoadProgressClient receives isLoadingPage. ImageBridge,
 * registered for page scripts as AndroidImageBridge, receives candidateImageUrl,
 * extractedPageImages and showGridSheet. The grid button injects COLLECT_PAGE_IMAGES_JS, which
 * calls back into that bridge, so the sheet lists the img sources present at the moment of the
 * tap. Once a candidate exists, Save hands it to saveSelectedWebImage in this composition's
 * coroutine scope, together with the state it should update.
 */
package com.brivonor.music.ui.components

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.brivonor.music.ui.theme.spotifyBlack
import com.brivonor.music.ui.theme.spotifyCardGray
import com.brivonor.music.ui.theme.spotifyDarkGray
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite
import kotlinx.coroutines.launch

// Collects the page's image sources and hands them to the bridge joined by "|||".
private const val COLLECT_PAGE_IMAGES_JS = """
(function() {
    var urls = [];
    var imgs = document.getElementsByTagName('img');
    for (var i = 0; i < imgs.length; i++) {
        if (imgs[i].src) urls.push(imgs[i].src);
    }
    window.AndroidImageBridge.receivePageImages(urls.join('|||'));
})();
"""

/**
 * Finds a picture for an artist on a web image search: tap an image on the page, or pick one from
 * the grid of the page's images, then Save stores it and hands its path to onImageSelected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ArtistWebImageSearchDialog(
    artistName: String,
    onDismiss: () -> Unit,
    onImageSelected: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Uri.encode turns spaces and symbols into escapes, so "The Band" becomes
    // "The%20Band%20artist". The url is recomputed only when artistName changes.
    val searchUrl = remember(artistName) {
        "https://www.google.com/search?tbm=isch&q=" + Uri.encode("$artistName artist")
    }
    // Starts true because the factory begins loading the page as soon as the WebView is created.
    val isLoadingPage = remember { mutableStateOf(true) }
    val currentUrl = remember { mutableStateOf(searchUrl) }
    val candidateImageUrl = remember { mutableStateOf<String?>(null) }
    val extractedPageImages = remember { mutableStateOf<List<String>>(emptyList()) }
    val showGridSheet = remember { mutableStateOf(false) }
    val isDownloadingImage = remember { mutableStateOf(false) }
    // Holds the live WebView so the grid button can run a script in it. It is null before the
    // factory runs and after release, and the button then does nothing.
    val webViewHolder = remember { mutableStateOf<WebView?>(null) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(modifier = Modifier.fillMaxSize().background(spotifyBlack)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = "Close", tint = spotifyWhite)
                }
                Text(
                    text = "Pick a picture for $artistName",
                    color = spotifyWhite,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // The null callback means any return value is ignored. The image list arrives
                // later through the bridge's receivePageImages call instead.
                IconButton(onClick = { webViewHolder.value?.evaluateJavascript(COLLECT_PAGE_IMAGES_JS, null) }) {
                    Icon(Icons.Filled.GridView, contentDescription = "Page images", tint = spotifyWhite)
                }
            }
            if (isLoadingPage.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = spotifyGreen, trackColor = spotifyDarkGray)
            }

            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // JavaScript must be on both for the search page itself and for the
                        // injected collector script.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = PageLoadClient(isLoadingPage, currentUrl)
                        webChromeClient = LoadProgressClient(isLoadingPage)
                        // An interface added with addJavascriptInterface only appears to pages
                        // loaded afterwards, so it has to be registered before loadUrl.
                        addJavascriptInterface(
                            ImageBridge(candidateImageUrl, extractedPageImages, showGridSheet),
                            "AndroidImageBridge"
                        )
                        loadUrl(searchUrl)
                        // Stored only after setup, so the grid button never sees a WebView without
                        // the bridge.
                        webViewHolder.value = this
                    }
                },
                modifier = Modifier.weight(1f).fillMaxWidth(),
                onRelease = { webView ->
                    webViewHolder.value = null
                    webView.stopLoading()
                    webView.destroy()
                }
            )

            // The chosen image and the Save button appear once an image has been tapped or picked.
            candidateImageUrl.value?.let { selectedUrl ->
                Row(
                    modifier = Modifier.fillMaxWidth().background(spotifyDarkGray).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Loads the preview directly from the chosen web address. Nothing is stored
                    // until Save is pressed.
                    AsyncImage(
                        model = selectedUrl,
                        contentDescription = "Selected image",
                        modifier = Modifier.size(56.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text("Use this picture?", color = spotifyWhite, modifier = Modifier.weight(1f))
                    // The spinner takes the button's place while the download runs, so Save cannot
                    // start a second download.
                    if (isDownloadingImage.value) {
                        CircularProgressIndicator(color = spotifyGreen, modifier = Modifier.size(28.dp))
                    } else {
                        Button(
                            onClick = {
                                isDownloadingImage.value = true
                                scope.launch {
                                    // The launched coroutine belongs to rememberCoroutineScope, so
                                    // it is cancelled if the dialog leaves composition before the
                                    // save finishes.
                                    saveSelectedWebImage(
                                        context,
                                        selectedUrl,
                                        onImageSelected,
                                        onDismiss,
                                        isDownloadingImage,
                                        candidateImageUrl
                                    )
                                }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen)
                        ) {
                            Text("Save", color = spotifyBlack, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        // Composed inside the Dialog but outside the Column, so the sheet opens over the WebView
        // instead of pushing it aside.
        if (showGridSheet.value) {
            ModalBottomSheet(
                onDismissRequest = { showGridSheet.value = false },
                containerColor = spotifyCardGray
            ) {
                Text(
                    text = "Images on this page",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Three square tiles per row inside a fixed 420 dp area, so a long list scrolls
                // within the sheet.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxWidth().height(420.dp).padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // pickImageAction builds each tile's click handler from its url and the two
                    // state holders it changes.
                    items(extractedPageImages.value) { imgUrl ->
                        Box(
                            modifier = Modifier
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(6.dp))
                                .clickable(onClick = pickImageAction(imgUrl, candidateImageUrl, showGridSheet))
                        ) {
                            AsyncImage(
                                model = imgUrl,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                }
                // Shown when the collector found no img sources, and also when the grid is empty
                // because no result has arrived yet.
                if (extractedPageImages.value.isEmpty()) {
                    Text("No images found", color = spotifySubtextGray, modifier = Modifier.padding(16.dp))
                }
            }
        }
    }
}
