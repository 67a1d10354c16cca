package com.pelrorio.staff

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import com.pelrorio.staff.data.OnboardingStore
import com.pelrorio.staff.stubs.CAMERA_PNG_PROPERTY
import com.pelrorio.staff.stubs.Phone
import com.pelrorio.staff.stubs.TerminalServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** The app started from MainActivity as a person meets it, with the terminals a test starts. */
abstract class AppTest {
    protected val app = RuntimeEnvironment.getApplication()
    private val sdk = Build.VERSION.SDK_INT
    private val servers = mutableListOf<TerminalServer>()
    private val running = mutableListOf<ActivityController<MainActivity>>()
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()
    protected val vm get() = ViewModelProvider(activity)[StaffViewModel::class.java]

    /** A Resto PC on the LAN, answering its beacon on 9343. */
    protected fun terminal(name: String, serverId: String, port: Int = 9342) =
        TerminalServer(name, serverId, port).start().also { servers += it }

    /** Starts the app, with onboarding marked seen first unless told not to; [state] as saved before the process died. */
    protected fun launch(skipOnboarding: Boolean = true, state: Bundle? = null): ActivityController<MainActivity> {
        if (skipOnboarding) OnboardingStore(app).seen = true
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        if (state == null) controller.setup() else controller.setup(state)
        running += controller
        this.controller = controller
        return controller
    }

    /** Closes the app (its view model goes with it, as at a restart). */
    protected fun quit(controller: ActivityController<MainActivity>) {
        running -= controller
        controller.pause().stop().destroy()
    }

    /** Sets the Android release this phone runs. */
    protected fun sdk(level: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)

    protected fun see(text: String) = assertTrue("no \"$text\" on ${Phone.texts()}", Phone.waitFor(text, 20_000))

    /** The session shows [url], loaded: nothing but the page is on screen. */
    protected fun loaded(url: String) = assertTrue(
        "not loaded $url: ${Phone.texts()}",
        Phone.waitUntil(20_000) { Phone.texts() == listOf("web page $url") },
    )

    protected fun back() = activity.onBackPressedDispatcher.onBackPressed()

    protected fun webView(): WebView = Phone.webViews().firstOrNull() ?: error("no WebView on ${Phone.texts()}")

    /** The page's renderer process dies, as when the phone runs out of memory. */
    protected fun crashRenderer() {
        val web = webView()
        web.webViewClient.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
    }

    protected fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A link tapped in the page: the WebView asks its client first, then loads it unless the client took it. */
    protected fun follow(url: String) {
        val web = webView()
        if (!web.webViewClient.shouldOverrideUrlLoading(web, request(url))) web.loadUrl(url)
    }

    /**
     * Animations off, as in the phone's developer options: a spinner then draws one frame instead
     * of asking for frames forever, which would keep Phone.idle from returning.
     */
    @Before
    fun animationsOff() {
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    @After
    fun closeEverything() {
        running.forEach { runCatching { it.pause().stop().destroy() } }
        // Compose's main dispatcher is shared by every test in the JVM: what it has asked of the
        // looper must run before Robolectric clears the looper, or the next test never recomposes.
        Phone.idle(100)
        servers.forEach(TerminalServer::close)
        listOf("resto.ap.ssid", "resto.ap.passphrase", CAMERA_PNG_PROPERTY).forEach { System.clearProperty(it) }
        sdk(sdk)
    }
}
