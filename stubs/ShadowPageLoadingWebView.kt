// Stand-in for the WebView's page loading (Robolectric has no browser engine): a Robolectric shadow of
// WebView whose loadUrl, reload and goBack fetch the page for real over HTTP, off the main thread, and
// report onPageStarted, doUpdateVisitedHistory and onPageFinished, or onReceivedError for the main
// frame when the fetch fails, to the WebViewClient on the main looper. Nothing is rendered; the rest
// stays Robolectric's ShadowWebView, whose history backs canGoBack and goBack.
package com.pelrorio.staff.stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

private const val FETCH_TIMEOUT_MS = 10_000

@Implements(WebView::class)
class ShadowPageLoadingWebView : ShadowWebView() {

    private val main = Handler(Looper.getMainLooper())

    // Bumped by every load and by stopLoading; results of an older load are dropped.
    private var generation = 0

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        fetch(url, newEntry = true, isReload = false)
    }

    @Implementation
    override fun reload() {
        super.reload()
        url?.let { fetch(it, newEntry = false, isReload = true) }
    }

    @Implementation
    override fun goBack() {
        if (!canGoBack()) return
        super.goBack()
        url?.let { fetch(it, newEntry = false, isReload = false) }
    }

    @Implementation
    fun stopLoading() {
        generation += 1
    }

    @Implementation
    override fun destroy() {
        generation += 1
        super.destroy()
    }

    private fun fetch(url: String, newEntry: Boolean, isReload: Boolean) {
        val load = ++generation
        val view = realView as WebView
        main.post { if (load == generation) webViewClient?.onPageStarted(view, url, null) }
        Thread({
            val outcome = runCatching { get(url) }
            main.post {
                if (load != generation) return@post
                val client = webViewClient ?: return@post
                outcome.onSuccess { landed ->
                    // Only a committed page enters the history; an HTTP error status is still one.
                    if (newEntry) pushEntryToHistory(landed)
                    client.doUpdateVisitedHistory(view, landed, isReload)
                    client.onPageFinished(view, landed)
                }.onFailure { e ->
                    client.onReceivedError(view, MainFrameRequest(url), FetchError(e))
                    client.onPageFinished(view, url)
                }
            }
        }, "webview-fetch").apply { isDaemon = true }.start()
    }

    /** GETs [url] and reads the whole page; returns the address it ended on after redirects. */
    private fun get(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = FETCH_TIMEOUT_MS
            conn.readTimeout = FETCH_TIMEOUT_MS
            val status = conn.responseCode
            (if (status >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes() }
            return conn.url.toString()
        } finally {
            conn.disconnect()
        }
    }

    private class MainFrameRequest(private val url: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    private class FetchError(private val cause: Throwable) : WebResourceError() {
        override fun getErrorCode(): Int = when (cause) {
            is ConnectException -> WebViewClient.ERROR_CONNECT
            is UnknownHostException -> WebViewClient.ERROR_HOST_LOOKUP
            is SocketTimeoutException -> WebViewClient.ERROR_TIMEOUT
            else -> WebViewClient.ERROR_UNKNOWN
        }

        override fun getDescription(): CharSequence = cause.toString()
    }
}
