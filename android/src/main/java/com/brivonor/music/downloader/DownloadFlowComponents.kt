/*
 * Shows the download flow as dialogs chosen from the view model's current state, and sends user
 * actions back to the view model, which moves the state on. The first step embeds a WebView opened
 * on a YouTube mobile search for the track. The project's WebViewClient writes the watch URL it
 * sees into shared state, and that value shows a confirm button which passes the URL up. The
 * quality picker keeps its choice locally until confirmed. The progress and tagging dialogs only
 * show state, and the completed and error states show a single toast. extractVideoId pulls an
 * 11-character video ID out of several YouTube URL shapes.
 */
package com.brivonor.music.downloader

import android.net.Uri
import android.view.MotionEvent
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

// -----------------------------------------------------------------------------
// Unified Embedded Download Flow Container
// -----------------------------------------------------------------------------
@Composable
fun DownloadFlowContainer(
    viewModel: MusicDownloadViewModel,
    modifier: Modifier = Modifier
) {
    // The context is captured here because the toasts and the view model's quality call both need
    // it, and neither runs inside a composable scope of its own.
    val context = LocalContext.current
    // collectAsState recomposes on every new state. When the branch changes, the dialog of the
    // previous branch leaves composition, so only one step is on screen at a time.
    val uiState by viewModel.uiState.collectAsState()

    // Dialog components are rendered based on ViewModel state
    when (val state = uiState) {
        is DownloadUiState.Idle -> {
            // Nothing visible
        }
        is DownloadUiState.SelectingVideo -> {
            // Dismissing the browser resets the whole flow, while a confirmed URL goes to the view
            // model, which decides the next state.
            YouTubeBrowserDialog(
                track = state.track,
                onDismiss = { viewModel.resetState() },
                onVideoConfirmed = { videoUrl ->
                    viewModel.onVideoConfirmed(videoUrl)
                }
            )
        }
        is DownloadUiState.SelectingQuality -> {
            // The view model call takes the Context as well as the chosen quality. Dismissing here
            // also resets the flow, not just this step.
            QualityPickerDialog(
                track = state.track,
                onDismiss = { viewModel.resetState() },
                onQualitySelected = { quality ->
                    viewModel.onQualitySelected(context, quality)
                }
            )
        }
        is DownloadUiState.Downloading -> {
            // Progress and status text come straight from the Downloading state. Each new emission
            // recomposes the dialog with the fresh values.
            DownloadProgressDialog(
                progress = state.progress,
                statusText = state.statusText,
                onCancel = { viewModel.resetState() }
            )
        }
        is DownloadUiState.Tagging -> {
            // This state has no callbacks, so nothing on this screen can leave it; only a later
            // state change from the view model removes the dialog.
            TaggingProgressDialog()
        }
        is DownloadUiState.Completed -> {
            // The effect is keyed on the output file, so recomposing with the same Completed state
            // does not show the toast again. resetState then moves the state away, which takes
            // this branch out of composition.
            LaunchedEffect(state.outputFile) {
                Toast.makeText(
                    context,
                    "Successfully downloaded & tagged: ${state.outputFile.name}",
                    Toast.LENGTH_LONG
                ).show()
                viewModel.resetState()
            }
        }
        is DownloadUiState.Error -> {
            // Keyed on the message for the same reason: one toast per error. The reset afterwards
            // returns the flow to its starting state.
            LaunchedEffect(state.message) {
                Toast.makeText(context, "Download Error: ${state.message}", Toast.LENGTH_LONG).show()
                viewModel.resetState()
            }
        }
    }
}

// -----------------------------------------------------------------------------
// Quality Picker Dialog
// -----------------------------------------------------------------------------
@Composable
fun QualityPickerDialog(
    track: PendingTrackMetadata,
    onDismiss: () -> Unit,
    onQualitySelected: (AudioQuality) -> Unit
) {
    // remember has no key, so the choice survives recomposition while the dialog is shown. It
    // starts again at BEST each time the dialog enters composition.
    var selectedQuality by remember { mutableStateOf(AudioQuality.BEST) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Select Download Quality",
                color = spotifyWhite,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The subtitle quotes the title and names the artist, so the user can see which
                // track the quality applies to.
                Text(
                    text = "'${track.title}' by ${track.artist}",
                    color = spotifySubtextGray,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(16.dp))

                // One row per AudioQuality entry, in declaration order. The row and its radio
                // button both set the selection, so tapping the label works as well as tapping the
                // button.
                AudioQuality.entries.forEach { quality ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selectedQuality = quality }
                            .padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = selectedQuality == quality,
                            onClick = { selectedQuality = quality },
                            colors = RadioButtonDefaults.colors(
                                selectedColor = spotifyGreen,
                                unselectedColor = spotifySubtextGray
                            )
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = quality.label,
                            color = spotifyWhite,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onQualitySelected(selectedQuality) }) {
                // Nothing is sent until this button is pressed. It passes whatever is selected at
                // that moment, so changing the radio buttons alone starts no download.
                Text(
                    text = "Save & Download",
                    color = spotifyGreen,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel and an outside tap both call onDismiss, which in the container resets the
                // flow.
                Text("Cancel", color = spotifySubtextGray)
            }
        },
        containerColor = spotifyDarkGray
    )
}

// -----------------------------------------------------------------------------
// Premium YouTube Browser Dialog
// -----------------------------------------------------------------------------
@Composable
fun YouTubeBrowserDialog(
    track: PendingTrackMetadata,
    onDismiss: () -> Unit,
    onVideoConfirmed: (String) -> Unit
) {
    // Turning off the platform width lets the dialog fill the screen. With usePlatformInsets off,
    // the content draws under the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            usePlatformInsets = false
        )
    ) {
        // The black Surface fills the whole full-screen dialog, so no scrim or window shows around
        // the browser.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = spotifyBlack
        ) {
            // statusBarsPadding moves the header below the status bar, because the dialog content
            // is drawn under the system bars.
            YouTubeBrowserOverlay(
                track = track,
                onDismiss = onDismiss,
                onVideoConfirmed = onVideoConfirmed,
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
            )
        }
    }
}

/**
 * A header for the track, a loading bar and the WebView sit in a column, with a confirm button
 * floating above them. Three remembered states link them. currentVideoUrl and isLoadingPage are
 * written by the WebView clients, and webViewRef lets the back handler reach the view made in the
 * factory.
 */
@Composable
fun YouTubeBrowserOverlay(
    track: PendingTrackMetadata,
    onDismiss: () -> Unit,
    onVideoConfirmed: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // This stays null until the WebViewClient records a video URL. Non-null shows the confirm
    // button, and null hides it.
    val currentVideoUrl = remember { mutableStateOf<String?>(null) }
    // It starts true because the factory begins loading the search page at once, so the bar shows
    // before the first client callback.
    val isLoadingPage = remember { mutableStateOf(true) }
    // Set in the factory and in update, and cleared in onRelease, so back handling never touches a
    // destroyed view.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // Navigate back inside the browser first, close the dialog once there is no history left
    BackHandler(enabled = true) {
        val webView = webViewRef.value
        // A null reference means the view is not made yet or is already released. In that case
        // back closes the dialog.
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else {
            onDismiss()
        }
    }

    // The URL is recomputed only when the track changes. For example, artist "A B" and title "C"
    // give the query "A B - C", which Uri.encode turns into A%20B%20-%20C.
    val initialSearchUrl = remember(track) {
        val query = "${track.artist} - ${track.title}"
        "https://m.youtube.com/results?search_query=${Uri.encode(query)}"
    }

    // A Box is used so the floating button can overlap the bottom end of the column without taking
    // layout space from the WebView.
    Box(
        modifier = modifier.fillMaxSize().background(spotifyBlack),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = spotifyCardGray
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The artwork URL is loaded asynchronously and cropped to fill a 44dp square
                    // with rounded corners.
                    AsyncImage(
                        model = track.artworkUrl600,
                        contentDescription = track.title,
                        modifier = Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    // weight(1f) gives the text all the width left over. The close button stays at
                    // the end, and long titles are ellipsized to one line.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = track.title,
                            color = spotifyWhite,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                        )
                        Text(
                            text = "${track.artist} • ${track.album}",
                            color = spotifyGreen,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The close icon uses the same onDismiss as the back handler, which in the
                    // dialog resets the whole flow.
                    IconButton(onClick = onDismiss) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close Dialog",
                            tint = spotifyWhite
                        )
                    }
                }
            }

            // Indeterminate, with no progress value, and shown only while the clients report that
            // a page is loading.
            if (isLoadingPage.value) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = spotifyGreen,
                    trackColor = spotifyBlack
                )
            }

            // factory runs once to create the WebView, update runs on recomposition, and onRelease
            // runs when the view leaves composition. The search URL is therefore loaded only once
            // per view.
            AndroidView(
                modifier = Modifier.weight(1f),
                factory = { context ->
                    WebView(context).apply {
                        // The reference is stored during creation so back presses work before any
                        // recomposition calls update.
                        webViewRef.value = this
                        isFocusable = true
                        isFocusableInTouchMode = true

                        // Keep parent views from intercepting touch gestures
                        setOnTouchListener { v, event ->
                            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
                                // Returning false below means the listener only blocks parent
                                // interception. The WebView still gets and handles every touch
                                // itself.
                                v.parent?.requestDisallowInterceptTouchEvent(true)
                            }
                            false
                        }

                        // Enable Cookies
                        val cookieManager = CookieManager.getInstance()
                        // CookieManager is a process-wide singleton, so this setting covers every
                        // WebView in the app and not just this one.
                        cookieManager.setAcceptCookie(true)

                        settings.apply {
                            // JavaScript and DOM storage are switched on so the site's
                            // script-driven pages and stored state work inside the view.
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            javaScriptCanOpenWindowsAutomatically = true
                            setSupportMultipleWindows(false)
                            // Media may start without a tap inside the page.
                            mediaPlaybackRequiresUserGesture = false
                            useWideViewPort = true
                            // Together with the wide viewport, this lays the page out at its own
                            // viewport width and then zooms out to fit the screen.
                            loadWithOverviewMode = true

                            // File and content access
                            allowFileAccess = true
                            allowContentAccess = true

                            // Zoom controls
                            builtInZoomControls = false
                            // With built-in zoom off, pinch zoom and the on-screen zoom buttons
                            // are both disabled.
                            displayZoomControls = false

                            // Mobile User-Agent
                            userAgentString = "Mozilla/5.0 (Linux; Android 13; SM-S918B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
                        }

                        // The project's own clients: the WebViewClient also catches the
                        // single-page navigation (history.pushState) that opens a watch page.
                        webChromeClient = YouTubeBrowserChromeClient(isLoadingPage)
                        // Both clients share isLoadingPage, and only the WebViewClient also writes
                        // the video URL that the confirm button reads.
                        webViewClient = YouTubeBrowserWebViewClient(isLoadingPage, currentVideoUrl)
                        loadUrl(initialSearchUrl)
                    }
                },
                update = { webView ->
                    webViewRef.value = webView
                },
                onRelease = { webView ->
                    webViewRef.value = null
                    webView.stopLoading()
                    webView.destroy()
                }
            )
        }

        // Floating confirmation button
        AnimatedVisibility(
            visible = currentVideoUrl.value != null,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 20.dp, bottom = 24.dp),
            enter = scaleIn() + fadeIn(),
            exit = scaleOut() + fadeOut()
        ) {
            // The let guard keeps a null URL from being sent if the button is tapped while its
            // exit animation is still running.
            ExtendedFloatingActionButton(
                text = { Text("Select Video", fontWeight = FontWeight.SemiBold) },
                icon = { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Confirm Video") },
                onClick = {
                    currentVideoUrl.value?.let { url ->
                        onVideoConfirmed(url)
                    }
                },
                shape = RoundedCornerShape(28.dp),
                containerColor = spotifyGreen,
                contentColor = spotifyBlack
            )
        }
    }
}

// -----------------------------------------------------------------------------
// Download Progress Indicator Dialog
// -----------------------------------------------------------------------------
@Composable
fun DownloadProgressDialog(
    progress: Float,
    statusText: String,
    onCancel: () -> Unit
) {
    // No confirm action. Tapping outside, pressing back and pressing Cancel all go through
    // onCancel, which stops the run and resets the state.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onCancel) {
                // There is no confirm button, so Cancel is the only visible action. It calls the
                // same onCancel as an outside tap or back press.
                Text("Cancel", color = spotifySubtextGray)
            }
        },
        title = {
            Text(
                text = "Downloading Track...",
                color = spotifyWhite,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )
        },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Progress is read as a percentage and clamped to the range the indicator takes.
                // For example, 45 becomes 0.45, 130 becomes 1.0 and -5 becomes 0.
                LinearProgressIndicator(
                    progress = { (progress / 100f).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
                    color = spotifyGreen,
                    trackColor = spotifyCardGray
                )
                Spacer(modifier = Modifier.height(16.dp))
                // The status text is shown exactly as the Downloading state provides it.
                Text(
                    text = statusText,
                    color = spotifySubtextGray,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        },
        containerColor = spotifyDarkGray
    )
}

/**
 * The dismiss request is a no-op, and there is no dismiss button, so back presses and outside taps
 * cannot close this dialog. It shows only while the state is Tagging.
 */
@Composable
fun TaggingProgressDialog() {
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        title = {
            Text(
                text = "Metadata Injection",
                color = spotifyWhite,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )
        },
        text = {
            Text(
                text = "Downloading cover art from coverartarchive/spotify and writing ID3/FLAC tags directly to bytes...",
                color = spotifySubtextGray,
                style = MaterialTheme.typography.bodyMedium
            )
        },
        containerColor = spotifyDarkGray
    )
}

fun extractVideoId(url: String): String? {
    try {
        val uri = Uri.parse(url)
        // A missing path or host becomes an empty string, so the checks below fall through instead
        // of failing on null.
        val path = uri.path ?: ""
        val host = uri.host ?: ""
        return when {
            // A contains check, not an exact match, so any path with /watch in it reads the v
            // parameter.
            path.contains("/watch") -> uri.getQueryParameter("v")
            // For /shorts/ID the segments are ["shorts", ID], so the ID is at index 1. The shorts
            // check comes before the host check, so a shorts path wins even on youtu.be.
            path.startsWith("/shorts/") -> uri.pathSegments.getOrNull(1)
            // For youtu.be/ID the ID is the first path segment, and query parameters such as t are
            // ignored.
            host.contains("youtu.be") -> uri.pathSegments.firstOrNull()
            // For /embed/ID the ID is also at index 1.
            path.startsWith("/embed/") -> uri.pathSegments.getOrNull(1)
            else -> uri.getQueryParameter("v")
        }?.takeIf { it.length == 11 }
    } catch (e: Exception) {
        // Any exception during parsing or lookup gives null, the same result as an unrecognised
        // URL.
        return null
    }
}
