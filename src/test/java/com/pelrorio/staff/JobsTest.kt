/*
 * Drives the app through MainActivity under Robolectric, one test per job, using AppTest's launch,
 * quit and terminal helpers and the Phone stub to tap, type and wait for text. Each test starts
 * the terminal servers it needs, launches the app and checks what appears. Restarts are quit
 * followed by launch, and process death adds a saved Bundle. Permission prompts are answered by
 * hand through the activity's shadow, and a QR code is put before the camera as a PNG named in a
 * system property, which AppTest clears after each test.
 */
package com.pelrorio.staff

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelrorio.staff.data.OnboardingStore
import com.pelrorio.staff.stubs.CAMERA_PNG_PROPERTY
import com.pelrorio.staff.stubs.Phone
import com.pelrorio.staff.stubs.TerminalServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebSettings
import org.robolectric.util.ReflectionHelpers

/** One test for each job in ../shared/JOBS.md, through MainActivity as a person goes. */
@RunWith(RobolectricTestRunner::class)
class JobsTest : AppTest() {

    /**
     * The page the first terminal serves on terminal()'s default port, 9342; these tests expect
     * the terminals at 192.168.77.1.
     */
    private val uno = "http://192.168.77.1:9342/"

    /** Two Resto PCs on the Wi-Fi: none opens by itself, both are listed. Returns the second. */
    private fun twoTerminalsListed(): TerminalServer {
        terminal("Trattoria Uno", "srv-1")
        // The second terminal needs its own port, 9344, because both answer on the same address
        // here.
        val due = terminal("Trattoria Due", "srv-2", 9344)
        launch()
        // With two terminals the app lists them and opens neither, unlike job3's single terminal.
        see("TERMINALS")
        see("Trattoria Uno")
        see("Trattoria Due")
        // Returned so a test can close it and make it unreachable.
        return due
    }

    /** Holds up a QR code of [text] to the camera. */
    private fun showCamera(text: String) {
        // A 300 by 300 bit matrix for the text.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val image = BufferedImage(bits.width, bits.height, BufferedImage.TYPE_INT_RGB)
        // Set bits become black (0) and all others white.
        for (x in 0 until bits.width) for (y in 0 until bits.height) image.setRGB(x, y, if (bits[x, y]) 0 else 0xFFFFFF)
        // The file is removed when the JVM exits.
        val file = File.createTempFile("resto-qr", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        // Names the image in CAMERA_PNG_PROPERTY; the next scan reads this code until the property
        // is set again or cleared.
        System.setProperty(CAMERA_PNG_PROPERTY, file.path)
    }

    /**
     * The last request already answered. The shadow keeps returning that same object, so comparing
     * by identity tells a new prompt from the old one.
     */
    private var answered: Any? = null

    /** Answers the permission prompt the app shows next. */
    private fun answerPermission(permission: String, granted: Boolean) {
        // Fails unless a new prompt shows up within Phone.waitUntil's wait.
        assertTrue(Phone.waitUntil { shadowOf(activity).lastRequestedPermission.let { it != null && it !== answered } })
        val asked = shadowOf(activity).lastRequestedPermission.also { answered = it }
        // On failure the message lists the permissions that were asked for.
        assertTrue(asked.requestedPermissions.contentToString(), permission in asked.requestedPermissions)
        // Only a grant changes the shadow's permissions; a denial leaves the permission ungranted.
        if (granted) shadowOf(activity).grantPermissions(permission)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // As the system's answer does, so that the app may ask again.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        // Every requested permission gets the same answer.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
    }

    /** Types into the address field; the sheet's Connect button reads the text once it is composed. */
    private fun type(text: String) {
        Phone.type(text)
        Phone.idle()
    }

    /** Connects to [address] through the manual-entry sheet opened on screen by [opener]. */
    private fun enterAddress(opener: String, address: String) {
        Phone.tap(opener)
        // Waits for the sheet to show before typing, so the text goes into its address field.
        see("Enter the address")
        type(address)
        Phone.tap("Connect")
    }

    @Test
    fun job1_firstRunWelcomesLaterRunsConnect() {
        // The first run shows Welcome; quit also drops the view model.
        quit(launch(skipOnboarding = false).also { see("Welcome to Resto") })
        // Marked seen between runs, as finishing onboarding would.
        OnboardingStore(app).seen = true
        launch(skipOnboarding = false)
        // With no terminal on the network, the Connect screen shows its finding state.
        see("Finding Resto")
        assertFalse(Phone.texts().any { "Welcome" in it })
    }

    @Test
    fun job2_onboardingLandsOnConnectForGood() {
        val first = launch(skipOnboarding = false)
        see("Welcome to Resto")
        Phone.tap("Visit staffapp.example")
        Phone.idle()
        // The Visit button starts an outside activity whose data is the site in its label.
        assertEquals("https://staffapp.example", shadowOf(app).nextStartedActivity?.dataString)
        Phone.tap("Get started")
        see("Allow access")
        // Back from Permissions goes back to Welcome instead of leaving the app.
        back()
        see("Welcome to Resto")
        Phone.tap("Get started")
        see("Allow access")
        Phone.tap("Continue")
        // A denied camera still completes onboarding.
        answerPermission(Manifest.permission.CAMERA, granted = false)
        see("Finding Resto")
        quit(first)
        // The seen flag has been stored, so the restart skips onboarding.
        launch(skipOnboarding = false)
        see("Finding Resto")
        assertFalse(Phone.texts().any { "Welcome" in it })
    }

    @Test
    fun job3_theOneRestoPcOnTheWifiOpensByItself() {
        terminal("Trattoria Uno", "srv-1")
        launch()
        see("Finding Resto")
        // A single terminal opens with no tap.
        loaded(uno)
    }

    @Test
    fun job4_scannedCodesAreReadAndFollowed() {
        twoTerminalsListed()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        showCamera("Table 7: two espressos")
        Phone.tap("Scan QR code")
        // A code that is not from Resto leaves a notice and the Scan button on screen.
        see("That QR code is not from Resto.")
        showCamera("http://192.168.77.1:9344/tables")
        Phone.tap("Scan QR code")
        // A scanned address opens its own port and path directly.
        loaded("http://192.168.77.1:9344/tables")
    }

    @Test
    fun job5_aTypedAddressConnectsOnTheDefaultPort() {
        terminal("Trattoria Uno", "srv-1")
        launch()
        see("Finding Resto")
        enterAddress("Connect manually", "192.168")
        // Two octets are not accepted: after 300 ms the sheet is still open and the screen is
        // still Connect.
        Phone.idle(300)
        assertTrue(Phone.texts().toString(), Phone.texts().any { "Enter the address" in it } && vm.screen == Screen.Connect)
        type("192.168.77.1")
        Phone.tap("Connect")
        // No port was typed, so 9342 is used.
        loaded(uno)
        // The typed address has no name: the terminal tells it.
        assertTrue(Phone.waitUntil { vm.sessionName == "Trattoria Uno" })
    }

    @Test
    fun job6_aListedTerminalIsCheckedThenOpened() {
        // The second terminal is closed before it is tapped, so the check before opening fails.
        twoTerminalsListed().close()
        Phone.tap("Trattoria Due")
        see("Cannot reach this Resto PC.")
        Phone.tap("Trattoria Uno")
        loaded(uno)
    }

    @Test
    fun job7_aHotspotIsJoinedAfterTheFixInWifiSettings() {
        twoTerminalsListed()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        System.setProperty("resto.ap.ssid", "RestoPC")
        System.setProperty("resto.ap.passphrase", "changed-pass")
        // The code's passphrase differs from the access point's, so the first join fails.
        showCamera("WIFI:S:RestoPC;T:WPA;P:sesame-open;;")
        Phone.tap("Scan QR code")
        see("Couldn't join RestoPC")
        // The failure shows the code's passphrase so it can be entered by hand.
        see("sesame-open")
        System.setProperty("resto.ap.passphrase", "sesame-open")
        Phone.tap("Join in Wi-Fi settings")
        Phone.idle()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, settings.intent.action)
        // App's launcher resumes the join whatever the result, so even a cancelled settings screen
        // leads to a join, which now succeeds.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        see("Joined RestoPC. Now scan the QR code on the PC.")
    }

    @Test
    fun job8_theSessionWalksItsPagesSurvivesRendererCrashesAndNeedsARecentWebView() {
        terminal("Trattoria Uno", "srv-1")
        launch()
        loaded(uno)
        follow(uno + "tables")
        loaded(uno + "tables")
        // Back inside the session steps back through the page's history rather than to Connect.
        back()
        loaded(uno)
        follow(uno + "tables")
        loaded(uno + "tables")
        // Three renderer crashes in a row each reload the same page in a new WebView.
        repeat(3) {
            val crashed = webView()
            crashRenderer()
            loaded(uno + "tables")
            assertNotSame(crashed, webView())
        }
        // The fourth crash gives up and shows the memory message.
        crashRenderer()
        see("This phone ran out of memory.")

        // A user agent naming an old Chrome, so the retry reports the WebView as too old.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) Chrome/110.0.5481.153 Mobile")
        Phone.tap("Try again")
        see("is too old to show Resto")
    }

    @Test
    fun job9_anUnreachablePcCanBeRetried() {
        // No terminal runs yet, so the typed address cannot be reached.
        launch()
        see("Finding Resto")
        enterAddress("Connect manually", "192.168.77.1")
        see("Can't reach the PC")
        see("The PC answered, but Resto isn't running.")
        // The address is shown with the default port added.
        see("192.168.77.1:9342")
        Phone.tap("Still not working?")
        see("Some Wi-Fi routers stop phones from reaching the PC.")
        // The terminal is started only now, so Try again gets through.
        terminal("Trattoria Uno", "srv-1")
        Phone.tap("Try again")
        loaded(uno)
    }

    @Test
    fun job10_recentsSurviveRestartsUntilForgotten() {
        terminal("Trattoria Uno", "srv-1")
        val first = launch()
        loaded(uno)
        quit(first)
        // Without local-network access the Connect hub lists the remembered terminals.
        sdk(36)
        val second = launch()
        see("TERMINALS")
        see("192.168.77.1:9342 · ")
        // A long press forgets the terminal.
        Phone.tap("Trattoria Uno", long = true)
        assertTrue(Phone.waitUntil { Phone.texts().none { "Trattoria Uno" in it } })
        quit(second)
        launch()
        see("Connect to Resto")
        // The forgotten terminal stays gone after a restart.
        assertFalse(Phone.texts().toString(), Phone.texts().any { "TERMINALS" in it || "Trattoria Uno" in it })
    }

    @Test
    fun job11_connectWaitsForTheLocalNetworkPermission() {
        terminal("Trattoria Uno", "srv-1")
        // At SDK 36 the local network permission applies.
        sdk(36)
        launch()
        enterAddress("Enter manually", "192.168.77.1")
        answerPermission("android.permission.ACCESS_LOCAL_NETWORK", granted = false)
        see("Resto Staff needs local network access")
        // The denial left only a notice, so the connect is asked for again.
        enterAddress("Enter manually", "192.168.77.1")
        answerPermission("android.permission.ACCESS_LOCAL_NETWORK", granted = true)
        // The granted answer lets the waiting connect go on.
        loaded(uno)
    }

    @Test
    fun job12_aLanSessionComesBackAfterProcessDeath() {
        twoTerminalsListed()
        Phone.tap("Trattoria Due")
        loaded("http://192.168.77.1:9344/")
        val saved = Bundle()
        // The state is saved before quitting, as Android does before killing the process.
        quit(controller.saveInstanceState(saved))
        launch(state = saved)
        // Straight back in the session, before discovery could open anything by itself.
        assertTrue(Phone.waitUntil { Phone.texts().isNotEmpty() })
        // The first screen drawn is the session page, not Connect.
        assertEquals("web page http://192.168.77.1:9344/", Phone.texts().first())
        loaded("http://192.168.77.1:9344/")
    }

    @Test
    fun job13_backLeadsToConnectThenOutOfTheApp() {
        terminal("Trattoria Uno", "srv-1")
        launch()
        loaded(uno)
        // Back from the session's first page goes to Connect.
        back()
        see("Connect to Resto")
        Phone.tap("Scan QR code")
        see("Connect Devices, at the bottom of the sidebar")
        back()
        see("Connect to Resto")
        // On Connect the view model has nowhere to go back to, so App finishes the activity.
        back()
        assertTrue(Phone.waitUntil { activity.isFinishing })
    }
}
