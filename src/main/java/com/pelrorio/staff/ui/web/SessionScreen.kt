package com.pelrorio.staff.ui.web

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.pelrorio.staff.data.Terminal
import com.pelrorio.staff.data.isLocalAddress
import com.pelrorio.staff.data.pingTerminal
import com.pelrorio.staff.ui.components.PrimaryButton
import com.pelrorio.staff.ui.components.RingSpinner
import com.pelrorio.staff.ui.components.SecondaryButton
import com.pelrorio.staff.ui.theme.Resto
import com.pelrorio.staff.ui.theme.RestoShape
import com.pelrorio.staff.ui.theme.RestoSize
import com.pelrorio.staff.ui.theme.RestoText

import java.io.ByteArrayInputStream

import kotlinx.coroutines.delay

private const val TAG = "RestoSession"

/**
 * Missed heartbeats in a row before the terminal counts as offline.
 */
private const val MISSES_BEFORE_OFFLINE = 2

/**
 * The longest the opening panel stays up before it is cleared regardless.
 */
private const val REVEAL_BACKSTOP_MS = 15_000L

/**
 * Time between health pings.
 */
private const val HEARTBEAT_INTERVAL_MS = 6_000L

/**
 * How many times a crashed renderer is rebuilt before the load is reported as
 * failed.
 */
private const val MAX_RENDERER_RESTARTS = 3

/**
 * The terminal's own order page, held open for the rest of the shift.
 *
 * The WebView occupies the whole screen and loads the page the terminal
 * serves. An opening panel covers it while a page loads, and a heartbeat shows
 * a reconnect sheet when the terminal stops answering and reloads the page once
 * it answers again.
 */
@Suppress("LongMethod")
@Composable
fun SessionScreen(
    terminal: Terminal,
    displayName: String,
    onExit: () -> Unit,
    onLoaded: () -> Unit,
    onLoadFailed: (String) -> Unit,
    keepRoute: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current

    // Loading starts true so the panel covers the view before the first onPageStarted.
    var loading by remember { mutableStateOf(true) }
    var offline by remember { mutableStateOf(false) }

    // Once a page has loaded, a failed reload shows the reconnect sheet
    // instead of failing the session.
    var everLoaded by remember { mutableStateOf(false) }

    // A reload that failed while a page was already on screen; the page is
    // covered instead.
    var pageBroken by remember { mutableStateOf(false) }

    // Bumped when the renderer dies, forcing the WebView to be torn down and
    // rebuilt.
    var rendererRestarts by remember { mutableStateOf(0) }

    // The last address visited on the terminal's origin, so a rebuilt WebView
    // loads it rather than the entry page.
    var lastUrl by remember { mutableStateOf(terminal.entryUrl) }

    // A new WebView for each renderer generation.
    val web = remember(rendererRestarts) { createWebView(context) }

    DisposableEffect(web) {
        onDispose {
            // Loading stops first, so no further callbacks arrive while the view is torn down.
            web.stopLoading()

            // Detached first, then destroyed.
            (web.parent as? ViewGroup)?.removeView(web)
            // The WebView must be out of the view hierarchy before destroy. This runs on every
            // renderer rebuild as well as on leaving the screen.
            web.destroy()
        }
    }

    // Attaches the clients and loads the last address; the clients are
    // cleared again when the view changes.
    DisposableEffect(web) {
        web.webViewClient = object : WebViewClient() {
            // Set when the main frame fails, until the next page starts.
            var failed = false

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                failed = false
                loading = true
            }

            // A failed load still "finishes", so the reveal depends on the
            // flag.
            override fun onPageFinished(view: WebView, url: String?) {
                loading = false
                // onReceivedError runs before this for a failed main frame. Returning here keeps
                // an error page from counting as loaded or clearing the offline state.
                if (failed) return

                pageBroken = false
                everLoaded = true
                offline = false

                onLoaded()
            }

            // Records where the waiter actually is, so the renderer can be
            // rebuilt there rather than on the page it came in on.
            override fun doUpdateVisitedHistory(
                view: WebView,
                url: String?,
                isReload: Boolean,
            ) {
                // While the main frame is failed, its address is not recorded, so a rebuilt view
                // does not reopen a page that just failed.
                if (failed) return

                // Only addresses on the terminal's origin are destinations.
                if (url == null || !url.startsWith(terminal.origin)) return
                lastUrl = url
            }

            // The renderer process is gone and this instance is unusable.
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                Log.w(TAG, "renderer gone")

                // The renderer count starts at 0 and each crash adds one. With a limit of 3, the
                // first three crashes rebuild the view and the fourth ends the session.
                if (rendererRestarts >= MAX_RENDERER_RESTARTS) {
                    onLoadFailed("This phone ran out of memory. Close other apps and try again.")
                } else {
                    // A fresh WebView is built for the next generation.
                    loading = true
                    rendererRestarts += 1
                }

                // Returning true keeps the app process alive after the renderer dies. Returning
                // false would let the system kill the app along with it.
                return true
            }

            // Navigation is kept to local addresses.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // A URL without a host is left to the WebView to load.
                val host = request.url.host ?: return false

                if (!isLocalAddress(host)) {
                    Log.w(TAG, "blocked navigation to ${request.url}")
                    // Returning true cancels the navigation, and it is not opened anywhere else.
                    return true
                }
                return false
            }

            // Covers the subresources shouldOverrideUrlLoading never sees:
            // requests to other hosts get an empty response.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                // Returning null lets the WebView fetch the request as normal.
                val host = request.url.host ?: return null

                if (!isLocalAddress(host)) {
                    Log.w(TAG, "blocked request to ${request.url}")

                    // An empty body replaces the blocked resource instead of fetching it.
                    return WebResourceResponse(
                        "text/plain",
                        "utf-8",
                        ByteArrayInputStream(ByteArray(0)),
                    )
                }
                return null
            }

            // Only the main frame matters here.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // A failed image or script leaves the page usable, so subresource errors are
                // ignored.
                if (!request.isForMainFrame) return

                failed = true
                loading = false

                // everLoaded separates the first load, which fails the session, from later
                // reloads, which only cover the page.
                if (everLoaded) {
                    // A reload failed while the page was showing: cover it and
                    // show the reconnect sheet instead of failing the session.
                    pageBroken = true

                    Log.w(TAG, "reload failed in live session: ${error.description}")
                    offline = true
                    return
                }

                onLoadFailed(describe(error))
            }
        }

        // Page console output goes to logcat.
        web.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                val text = "${message.message()} (${message.sourceId()}:${message.lineNumber()})"
                when (message.messageLevel()) {
                    ConsoleMessage.MessageLevel.ERROR -> Log.w(TAG, "page error: $text")
                    ConsoleMessage.MessageLevel.WARNING -> Log.i(TAG, "page warn: $text")
                    else -> Log.d(TAG, "page: $text")
                }
                return true
            }
        }

        // On the first generation this is the entry page. After a renderer crash it is the last
        // address on the origin, because lastUrl is remembered outside the renderer key.
        web.loadUrl(lastUrl)

        onDispose {
            // Resetting the clients stops a discarded instance's callbacks from writing to this
            // screen's state.
            web.webViewClient = WebViewClient()
            web.webChromeClient = null
        }
    }

    // Clears the opening panel even if the page never reports finishing.
    LaunchedEffect(loading) {
        // The effect restarts only when loading changes. The backstop fires only if loading stays
        // true for 15 s without a break, and a page start while already loading does not reset the
        // timer.
        if (!loading) return@LaunchedEffect
        delay(REVEAL_BACKSTOP_MS)
        loading = false
    }

    // The heartbeat, running while the screen is resumed. Consecutive misses
    // mark the terminal offline; the first answer after that reloads the page.
    val lifecycle = LocalLifecycleOwner.current
    // repeatOnLifecycle cancels this block on pause and starts it again on resume, so misses go
    // back to 0 and no pings are sent while the screen is in the background. Keyed on the WebView
    // too, so a view rebuilt after a renderer crash is the one reloaded.
    LaunchedEffect(terminal, lifecycle, web) {
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // How many heartbeats in a row have gone unanswered.
            var misses = 0

            while (true) {
                // The delay comes first, so the first ping goes out 6 s after resume, not straight
                // away.
                delay(HEARTBEAT_INTERVAL_MS)
                // This runs on every tick, whether or not the terminal answers.
                keepRoute()

                val reachable = pingTerminal(terminal)

                if (reachable) {
                    // offline is also set by a failed reload. The next answered ping therefore
                    // retries the page, whichever path set the flag.
                    if (offline) {
                        Log.i(TAG, "terminal back — reloading")
                        offline = false
                        loading = true
                        web.reload()
                    }
                    misses = 0
                } else {
                    misses += 1

                    // With 2 misses 6 s apart, the sheet appears about 12 s after the last answer,
                    // plus ping time. The offline check logs the change only once.
                    if (misses >= MISSES_BEFORE_OFFLINE && !offline) {
                        Log.w(TAG, "terminal stopped answering after $misses misses")
                        offline = true
                    }
                }
            }
        }
    }

    // Back walks the page's own history, and leaves once there is none left.
    BackHandler(enabled = true) {
        if (web.canGoBack()) {
            web.goBack()
        } else {
            onExit()
        }
    }

    Box(modifier.fillMaxSize().background(Resto.surface)) {
        // Keyed by the WebView so a rebuilt instance gets its own AndroidView.
        key(web) {
            // The factory runs once per AndroidView and hands back the already-built WebView.
            AndroidView(
                factory = { web },
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing),
            )
        }

        // Opaque cover over a page whose reload failed.
        if (pageBroken) Box(Modifier.fillMaxSize().background(Resto.surface))

        // Loading takes precedence over offline. After Reload, the opening panel replaces the
        // sheet until the page finishes, errors, or the backstop clears it.
        when {
            loading -> OpeningPanel(displayName, terminal.address)

            offline -> ConnectionLostSheet(
                onLeave = onExit,
                onRetry = {
                    loading = true
                    web.reload()
                },
            )
        }
    }
}

/**
 * The panel shown while a page loads.
 */
@Composable
private fun OpeningPanel(name: String, address: String, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxSize().background(Resto.surface),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RingSpinner(
            size = 30.dp,
            strokeWidth = 3.dp,
            trackColor = Resto.brandTintStrong,
            arcColor = Resto.primary,
        )
        Spacer(Modifier.height(18.dp))
        Text(name, style = RestoText.title, color = Resto.heading)
        Spacer(Modifier.height(6.dp))
        Text(address, style = RestoText.mono, color = Resto.faint)
    }
}

/**
 * The reconnect prompt, shown while the heartbeat gets no answer.
 */
@Composable
private fun ConnectionLostSheet(onLeave: () -> Unit, onRetry: () -> Unit) {
    // The scrim swallows taps so the page underneath cannot be used.
    val noTouches = remember { MutableInteractionSource() }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(interactionSource = noTouches, indication = null, onClick = {}),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                // Clip before background so the background takes the rounded
                // corners.
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Resto.surface)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = RestoSize.screenPadding)
                .padding(top = 28.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .size(56.dp)
                    .clip(RestoShape.pill)
                    .background(Resto.brandTint),
                contentAlignment = Alignment.Center,
            ) {
                RingSpinner(
                    size = 24.dp,
                    strokeWidth = 3.dp,
                    trackColor = Resto.brandTintStrong,
                    arcColor = Resto.primary,
                )
            }

            Spacer(Modifier.height(16.dp))

            Text("Connection lost", style = RestoText.title, color = Resto.heading)

            Spacer(Modifier.height(6.dp))

            Text(
                "Reconnecting to the PC. Your order is safe.",
                style = RestoText.body,
                color = Resto.muted,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(24.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SecondaryButton(
                    text = "Leave",
                    onClick = onLeave,
                    modifier = Modifier.weight(1f),
                    contentColor = Resto.body,
                    size = RestoSize.compactButton,
                )
                PrimaryButton(
                    text = "Reload",
                    onClick = onRetry,
                    modifier = Modifier.weight(1f),
                    size = RestoSize.compactButton,
                )
            }
        }
    }
}

/**
 * The message for a failed first load.
 */
private fun describe(error: WebResourceError): String =
    if (error.errorCode == WebViewClient.ERROR_CONNECT) {
        "The PC answered, but Resto isn't running. Open Resto on the PC and try again."
    } else {
        "Check that Resto is open on the PC and this phone is on the same Wi-Fi."
    }

/**
 * The WebView configured for the terminal's page.
 */
@SuppressLint("SetJavaScriptEnabled")
private fun createWebView(context: Context): WebView =
    WebView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )

        settings.apply {
            javaScriptEnabled = true

            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT

            mediaPlaybackRequiresUserGesture = false

            // Lay the page out at its own viewport width.
            useWideViewPort = true
            // The page is zoomed out to fit its content width on screen.
            loadWithOverviewMode = true

            // This lets some insecure subresources load on a secure page, following the WebView's
            // compatibility rules.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // No scrollbars over the page.
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
    }
