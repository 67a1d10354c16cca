/*
 * Drives StaffViewModel under Robolectric against a stub TerminalServer to check two things: which
 * screen comes back when a view model is rebuilt from a copy of its SavedStateHandle, and which
 * JoinState.Failed each kind of failed join produces. setUp marks onboarding as seen and sets the
 * resto.ap system properties so the PC's hotspot counts as in range. tearDown clears those
 * properties again. The view model works asynchronously, so each step waits with Phone.waitUntil
 * before it reads joinState or screen.
 */
package com.pelrorio.staff

import android.content.Context
import android.net.wifi.WifiManager
import androidx.lifecycle.SavedStateHandle
import com.pelrorio.staff.data.OnboardingStore
import com.pelrorio.staff.data.Terminal
import com.pelrorio.staff.data.WifiCredentials
import com.pelrorio.staff.stubs.Phone
import com.pelrorio.staff.stubs.TerminalServer
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What survives the process's death, and what each failed join tells the person. */
@RunWith(RobolectricTestRunner::class)
class StaffViewModelRulesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val host = "192.168.77.1"
    /**
     * Matches the hotspot published through the system properties in setUp; the scanned WIFI:
     * codes below name the same network, RestoPC.
     */
    private val hotspot = WifiCredentials("RestoPC", "sesame-open")

    @Before
    fun setUp() {
        OnboardingStore(app).seen = true
        // The PC's hotspot is in range.
        System.setProperty("resto.ap.ssid", hotspot.ssid)
        System.setProperty("resto.ap.passphrase", hotspot.password)
    }

    @After
    fun tearDown() {
        System.clearProperty("resto.ap.ssid")
        System.clearProperty("resto.ap.passphrase")
    }

    /** A new view model after the process died, holding what [state] held. */
    private fun restarted(state: SavedStateHandle, edit: (Any?) -> Any? = { it }) =
        StaffViewModel(app, SavedStateHandle(state.keys().associateWith { edit(state.get<Any>(it)) }))

    /**
     * Binding port 0 lets the OS pick an unused port, and closing the socket frees it so a
     * TerminalServer can bind it next.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun lanSessionIsRestoredButNotAWifiOne() {
        val port = freePort()
        val pc = TerminalServer("Uno", "srv-1", port, beaconPort = 0).start()
        try {
            val state = SavedStateHandle()
            val vm = StaffViewModel(app, state)
            vm.connect(Terminal(host, port, name = "Bar Uno", entryPath = "/tables", serverId = "srv-1"))
            assertTrue(Phone.waitUntil { vm.screen is Screen.Session })
            val session = Screen.Session(Terminal(host, port, "Bar Uno", "/tables", serverId = "srv-1"))
            assertEquals(session, vm.screen)
            // A view model rebuilt from the same saved values opens straight on the same session.
            assertEquals(session, restarted(state).screen)
            // Every saved value is replaced by truncated JSON, and restoring then falls back to
            // Screen.Connect instead of throwing.
            assertEquals(Screen.Connect, restarted(state) { "{\"host\":" }.screen)
        } finally {
            pc.close()
        }

        // Through the PC's hotspot: the PC answers only once the phone has joined.
        val state = SavedStateHandle()
        // The port is reused after pc was closed, so nothing answers until late starts, and the
        // join stays at its "Opening Resto on the PC" step meanwhile.
        val vm = StaffViewModel(app, state)
        vm.connect(Terminal(host, port), hotspot)
        assertTrue(Phone.waitUntil { vm.joinState == JoinState.Working("Opening Resto on the PC") })
        val late = TerminalServer("Uno", "srv-1", port, beaconPort = 0).start()
        try {
            assertTrue(Phone.waitUntil { vm.screen is Screen.Session })
            // Even once it is connected, a session joined through the hotspot is not brought back
            // after the restart.
            assertEquals(Screen.Connect, restarted(state).screen)
        } finally {
            late.close()
        }
    }

    @Test
    fun eachJoinFailureSaysWhatToDo() {
        val vm = StaffViewModel(app, SavedStateHandle())
        // Starts a join, waits for it to fail and checks that the Joining screen stays up to show
        // the failure. Every case reuses one vm, so each join starts from the previous failure.
        fun failure(start: () -> Unit): JoinState.Failed {
            start()
            assertTrue(Phone.waitUntil { vm.joinState is JoinState.Failed })
            assertTrue(vm.screen is Screen.Joining)
            return vm.joinState as JoinState.Failed
        }
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Robolectric's WifiManager honours the deprecated toggle; Wi-Fi is switched back on right
        // after so that later cases get past this check.
        @Suppress("DEPRECATION") wifi.setWifiEnabled(false)
        assertEquals(
            JoinState.Failed("Wi-Fi is off", "Turn on Wi-Fi to join RestoPC.", JoinFix.TurnOnWifi),
            failure { vm.onScanned("WIFI:S:RestoPC;T:WPA;P:sesame-open;;") },
        )
        @Suppress("DEPRECATION") wifi.setWifiEnabled(true)

        // "sesame" has six characters, under the minimum of 8, so the QR code is blamed: there is
        // no fix and showsWifi is false.
        assertEquals(
            JoinState.Failed(
                "This QR code won't work",
                "The Wi-Fi password in the QR code is too short. Android needs at least 8 characters. " +
                    "Show the QR code again on the PC and scan it.",
                null,
                false,
            ),
            failure { vm.onScanned("WIFI:S:RestoPC;T:WPA;P:sesame;;") },
        )
        // A passphrase of the right length that Android still refuses (not ASCII) gives the same screen.
        with(failure { vm.onScanned("WIFI:S:RestoPC;T:WPA;P:contraseña;;") }) {
            // Only title, fix, showsWifi and the closing sentence of detail are pinned here.
            assertEquals(listOf("This QR code won't work", null, false), listOf(title, fix, showsWifi))
            assertTrue(detail, detail.endsWith(" Show the QR code again on the PC and scan it."))
        }

        // A passphrase of valid length that is not the hotspot's own "sesame-open" fails while
        // joining, and the offered fix is adding the network through the system.
        assertEquals(
            JoinState.Failed(
                "Couldn't join RestoPC",
                "Make sure Resto WiFi is on at the PC and this phone is close to it.",
                JoinFix.AddNetworkViaSystem,
            ),
            failure { vm.onScanned("WIFI:S:RestoPC;T:WPA;P:wrong-pass;;") },
        )

        // Joined, but nothing answers at the PC's address.
        assertEquals(
            JoinState.Failed(
                "Can't reach the PC",
                "This phone is on RestoPC, but Resto isn't answering. Check Resto is open on the PC.",
                null,
                false,
            ),
            failure { vm.connect(Terminal(host, freePort()), hotspot) },
        )
    }
}
