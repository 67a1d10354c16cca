package com.pelrorio.staff.ui.web

import com.pelrorio.staff.AppTest
import com.pelrorio.staff.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow

/** The session's own rules: the heartbeat, and the page kept to the local network. */
@RunWith(RobolectricTestRunner::class)
class SessionScreenTest : AppTest() {

    private val entry = "http://192.168.77.1:9342/"

    /** Lets one heartbeat go out (6 s of the looper's clock) and its answer come back. */
    private fun heartbeat() {
        Phone.idle(6_100)
        Phone.waitUntil(500) { false }
    }

    @Test
    fun missedHeartbeatsShowConnectionLostAndAnAnswerReloads() {
        val pc = terminal("Trattoria Uno", "srv-1")
        launch()
        loaded(entry)
        // After a renderer crash the heartbeat has to reload the rebuilt WebView, not the old one.
        crashRenderer()
        loaded(entry)
        pc.close()
        heartbeat()
        assertEquals(listOf("web page $entry"), Phone.texts())
        heartbeat()
        see("Connection lost")
        // Reloading while the PC is still gone keeps the session, behind the sheet.
        Phone.tap("Reload")
        Phone.waitUntil(1_000) { false }
        see("Connection lost")
        assertTrue(Phone.texts().none { "Can't reach the PC" in it })

        val reloads = Shadow.extract<ShadowWebView>(webView()).reloadInvocations
        terminal("Trattoria Uno", "srv-1")
        heartbeat()
        loaded(entry)
        assertEquals(reloads + 1, Shadow.extract<ShadowWebView>(webView()).reloadInvocations)
    }

    @Test
    fun thePageStaysOnTheLocalNetwork() {
        terminal("Trattoria Uno", "srv-1")
        launch()
        loaded(entry)
        val web = webView()
        val client = web.webViewClient

        follow("https://staffapp.example/")
        Phone.waitUntil(500) { false }
        assertEquals(listOf("web page $entry"), Phone.texts())

        val blocked = client.shouldInterceptRequest(web, request("https://cdn.example.com/app.js"))
        assertNotNull(blocked)
        assertEquals(0, blocked!!.data.readBytes().size)
        assertNull(client.shouldInterceptRequest(web, request(entry + "app.js")))
    }
}
