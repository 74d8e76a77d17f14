/*
 * Shows a live match as a native scorebug built from the stream, with a WebView below it that
 * plays the stream's watch address. The address is checked before any WebView exists: it must be
 * https on cuehall.example or one of its subdomains, and any other address gets an error card
 * instead. The same host rule is applied again to each navigation inside the page, and links that
 * fail it are handed to another app. A main-frame load failure sets playerError, which replaces
 * the player with a message and a button that opens the address in a browser. The WebView
 * reference kept in state lets the dispose step stop and destroy the view when the screen leaves
 * composition.
 */
package com.talnetor

import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.talnetor.ui.theme.BhColors

// Native scorebug above an embedded web player for the live match.
@Composable
fun BilliardHutchLivePlayerScreen(stream: BilliardHutchLiveNowStream, onBack: () -> Unit) {
    val context = LocalContext.current
    // Holds the view created by the AndroidView factory so onDispose can reach it; it is null
    // before the factory runs and after disposal.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Null while the player should be shown; only onReceivedError sets it, and only for main-frame
    // failures.
    var playerError by remember { mutableStateOf<String?>(null) }
    // Keyed on the stream object, so a different stream rebuilds the scorebug model.
    val viewerModel = remember(stream) { LiveMatchViewerModel.from(stream) }
    // A parse exception becomes null, and a null URI fails the host check below.
    val watchUri = remember(stream.watchUrl) { runCatching { Uri.parse(stream.watchUrl) }.getOrNull() }
    val trustedWatchUrl = remember(watchUri) {
        val host = watchUri?.host.orEmpty().lowercase()
        watchUri != null && watchUri.scheme.equals("https", ignoreCase = true) &&
            (host == "cuehall.example" || host.endsWith(".cuehall.example"))
    }

    // System back goes to the same onBack callback the scorebug uses.
    BackHandler(onBack = onBack)
    // Keyed on Unit, so cleanup runs once when the screen leaves composition, not when the stream
    // changes.
    DisposableEffect(Unit) {
        onDispose {
            webView?.stopLoading()
            // Unloads the live page so its video and scripts stop before the view is destroyed.
            webView?.loadUrl("about:blank")
            webView?.destroy()
            webView = null
        }
    }

    Surface(Modifier.fillMaxSize(), color = LivePlayerBackground) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // Scorebug is native, outside the web view.
            LiveMatchScorebug(model = viewerModel, onBack = onBack)

            // weight(1f) gives the player all the height left below the scorebug.
            Box(
                Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                // The address check comes first, so a rejected address never creates a WebView.
                when {
                    !trustedWatchUrl -> LivePlayerErrorCard("This live match did not return a trusted CueHall watch address.")
                    playerError != null -> {
                        Column(
                            Modifier.padding(18.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // orEmpty is needed only for the type, because a delegated var cannot
                            // be smart cast after the null check.
                            LivePlayerErrorCard(playerError.orEmpty())
                            // watchUri is non-null in this branch because the address check
                            // passed; runCatching drops the failure when no app can handle the
                            // URI.
                            OutlinedButton(
                                onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, watchUri)) } },
                                shape = RoundedCornerShape(14.dp),
                                border = BorderStroke(1.dp, LivePlayerGreen),
                            ) { Text("OPEN LIVE MATCH IN BROWSER") }
                        }
                    }
                    else -> AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { viewContext ->
                            WebView(viewContext).also { view ->
                                webView = view
                                // Keeps the player area dark while the page is loading.
                                view.setBackgroundColor(android.graphics.Color.BLACK)
                                view.settings.javaScriptEnabled = true
                                view.settings.domStorageEnabled = true
                                // Lets the stream start playing without a tap.
                                view.settings.mediaPlaybackRequiresUserGesture = false
                                // Blocks http subresources on the https page.
                                view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                // Together with loadWithOverviewMode, the page is laid out at its
                                // own viewport width and zoomed out to fit the screen.
                                view.settings.useWideViewPort = true
                                view.settings.loadWithOverviewMode = true
                                view.webChromeClient = WebChromeClient()
                                view.webViewClient = object : WebViewClient() {
                                    // Returning false lets the WebView load the URL itself.
                                    // Returning true cancels the navigation. The host rule matches
                                    // the one in trustedWatchUrl.
                                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                        // A request with no URL is cancelled rather than loaded.
                                        val url = request?.url ?: return true
                                        val host = url.host.orEmpty().lowercase()
                                        if (url.scheme.equals("https", ignoreCase = true) &&
                                            (host == "cuehall.example" || host.endsWith(".cuehall.example"))
                                        ) return false
                                        // Untrusted links open outside the player.
                                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, url)) }
                                        // Returns true so the WebView does not also navigate to
                                        // the link it just handed to another app.
                                        return true
                                    }
                                    override fun onReceivedError(
                                        view: WebView?,
                                        request: WebResourceRequest?,
                                        error: WebResourceError?,
                                    ) {
                                        // Failures in subresources such as images or scripts are
                                        // ignored. Only a failed main page switches the screen to
                                        // the error view.
                                        super.onReceivedError(view, request, error)
                                        if (request?.isForMainFrame == true) {
                                            playerError = "The live video page could not load. Check your connection and try again."
                                        }
                                    }
                                }
                                // The tag records which address is loaded, so update can tell when
                                // watchUrl has changed.
                                view.tag = stream.watchUrl
                                view.loadUrl(stream.watchUrl)
                            }
                        },
                        update = { view ->
                            if (view.tag != stream.watchUrl) {
                                // update runs on each recomposition; the tag comparison limits
                                // reloads to a changed watchUrl, so an unchanged address keeps
                                // playing.
                                view.tag = stream.watchUrl
                                playerError = null
                                view.loadUrl(stream.watchUrl)
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Shared by the rejected-address case and the load-failure case; only the message differs.
 */
@Composable private fun LivePlayerErrorCard(message: String) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(18.dp),
        shape = RoundedCornerShape(18.dp),
        color = LivePlayerPanel,
        border = BorderStroke(1.dp, LivePlayerRed),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("LIVE PLAYER NEEDS ATTENTION", color = LivePlayerRed, fontSize = 19.sp, fontWeight = FontWeight.Black)
            Text(message, color = LivePlayerText, fontSize = 17.sp, fontWeight = FontWeight.Medium, lineHeight = 23.sp)
        }
    }
}

/**
 * Local names for theme colors used by this screen.
 */
private val LivePlayerBackground = BhColors.bg
private val LivePlayerPanel = BhColors.surface
private val LivePlayerGreen = com.talnetor.ui.theme.BhColors.brand
private val LivePlayerRed = com.talnetor.ui.theme.BhColors.live
private val LivePlayerText = com.talnetor.ui.theme.BhColors.textPrimary
