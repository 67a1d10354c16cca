package com.pelrorio.staff

import android.app.Application
import android.content.Intent
import android.webkit.WebStorage
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.pelrorio.staff.data.DEFAULT_PORT
import com.pelrorio.staff.data.JoinFailure
import com.pelrorio.staff.data.JoinOutcome
import com.pelrorio.staff.data.OnboardingStore
import com.pelrorio.staff.data.QrPayload
import com.pelrorio.staff.data.Terminal
import com.pelrorio.staff.data.TerminalStore
import com.pelrorio.staff.data.WifiCredentials
import com.pelrorio.staff.data.WifiJoiner
import com.pelrorio.staff.data.automaticTerminal
import com.pelrorio.staff.data.discoverTerminals
import com.pelrorio.staff.data.fetchRestaurantName
import com.pelrorio.staff.data.hasLocalNetworkAccess
import com.pelrorio.staff.data.isOnLocalNetwork
import com.pelrorio.staff.data.mergeTerminals
import com.pelrorio.staff.data.parseQrPayload
import com.pelrorio.staff.data.pingTerminal
import com.pelrorio.staff.data.reachableTerminal
import com.pelrorio.staff.ui.web.webViewProblem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val JOIN_TIMEOUT_MS = 40_000L

/** How many times we check that the terminal answers, and how far apart. */
private const val VERIFY_ATTEMPTS = 6
/**
 * Six checks leave five 700 ms gaps, so 3,500 ms of waiting on top of the probes themselves.
 */
private const val VERIFY_GAP_MS = 700L

/** Per-check wall on one reachability probe. */
private const val VERIFY_TIMEOUT_MS = 1800

/** Per-check wall on the pre-join probe. */
private const val PRE_CHECK_TIMEOUT_MS = 1500

/** Settle time after resuming, in milliseconds. */
private const val RESUME_SETTLE_MS = 500L

/** Serializes the terminal to JSON for saved state; missing name and server id are stored as "". */
private fun Terminal.toSavedState(): String = JSONObject().apply {
    put("host", host)
    put("port", port)
    put("name", name ?: "")
    put("entryPath", entryPath)
    put("serverId", serverId ?: "")
}.toString()

/** Reads a terminal back from [toSavedState]'s JSON; null when the JSON is broken or has no host. */
private fun terminalFromSavedState(raw: String): Terminal? {
    val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
    // A blank or missing host yields null and drops the saved terminal.
    val host = json.optString("host").takeIf { it.isNotBlank() } ?: return null
    // An empty name or serverId becomes null again; a missing port reads as DEFAULT_PORT and a
    // blank entryPath as "/".
    return Terminal(
        host = host,
        port = json.optInt("port", DEFAULT_PORT),
        name = json.optString("name").takeIf { it.isNotBlank() },
        entryPath = json.optString("entryPath").takeIf { it.isNotBlank() } ?: "/",
        serverId = json.optString("serverId").takeIf { it.isNotBlank() },
    )
}

/**
 * The app's one source of truth: the current [Screen] and everything the UI
 * renders around it.
 */
class StaffViewModel(application: Application, private val savedState: SavedStateHandle) : AndroidViewModel(application) {
    internal val store = TerminalStore(application)
    private val joiner = WifiJoiner(application)
    private val onboarding = OnboardingStore(application)

    /**
     * Initialised from restoreScreen, which reads onboarding and the saved state, so those fields
     * must stay declared above this one; setScreen is not called here, so nothing is written back
     * during construction.
     */
    private var currentScreen by mutableStateOf(restoreScreen())

    val screen: Screen
        get() = currentScreen

    /**
     * Every screen change goes through here, because the screen decides what
     * survives a process death. A session reached over a Wi-Fi network joined
     * from a QR code is not saved.
     */
    private fun setScreen(value: Screen) {
        currentScreen = value
        val terminal = (value as? Screen.Session)?.terminal
        // activeWifi must already be set when a Session screen arrives, as startJoin and connect
        // do, or a Wi-Fi session would be saved. Any other screen stores null, which clears a
        // saved session.
        savedState[SESSION_KEY] = terminal?.takeIf { activeWifi == null }?.toSavedState()
    }

    var recents by mutableStateOf(store.load())
        internal set

    var discovered by mutableStateOf<List<Terminal>>(emptyList())
        private set

    var discovering by mutableStateOf(false)
        private set

    /**
     * Drives the "Finding your Resto PC…" progress on the Connect hub while
     * discovery may still open a terminal by itself.
     */
    var findingRestaurant by mutableStateOf(hasLocalNetworkAccess(application))
        internal set

    var notice by mutableStateOf<Notice?>(null)
        internal set

    /**
     * Holds an empty message until a join begins.
     */
    var joinState by mutableStateOf<JoinState>(JoinState.Working(""))
        private set

    /** Asks the Connect hub to show the manual-address entry. */
    var manualEntryRequested by mutableStateOf(false)
        private set

    /**
     * The restaurant behind [screen]'s terminal, learned from the terminal
     * itself once the session is open.
     */
    var sessionName by mutableStateOf((screen as? Screen.Session)?.terminal?.name)
        internal set

    /** A connect request held until the local-network permission prompt is answered. */
    private var pending: PendingConnect? = null
    var awaitingLocalNetworkPermission by mutableStateOf<Terminal?>(null)
        private set

    /** Whether discovery may still open a terminal by itself; cleared once the user acts. */
    private var automaticOpen = true

    /** The Wi-Fi network joined for the current terminal, if any. */
    private var activeWifi: WifiCredentials? = null
    private var joinJob: Job? = null
    private var nameJob: Job? = null

    fun onWelcomeDone() {
        setScreen(Screen.Permissions)
    }

    fun onOnboardingDone() {
        onboarding.seen = true
        setScreen(Screen.Connect)
    }

    fun openScanner() {
        // Scanning is a user action, so discovery may no longer open a terminal by itself.
        automaticOpen = false
        findingRestaurant = false
        notice = null
        cancelJoin()
        setScreen(Screen.Scan)
    }

    fun startDiscovery() {
        if (screen !is Screen.Connect) return
        // No probing of the LAN before Android local-network access exists.
        if (!hasLocalNetworkAccess(getApplication())) return
        // A discovery already running is left alone, so repeated calls never start a second one.
        if (discoveryJob?.isActive == true) return
        // The progress indicator shows only while discovery may still open a terminal by itself.
        if (automaticOpen) findingRestaurant = true

        joiner.pinToWifi()
        discoveryJob = viewModelScope.launch {
            discovering = true
            try {
                discoverTerminals(
                    context = getApplication(),
                    known = recents,
                    onFound = { found -> withContext(Dispatchers.Main.immediate) { onDiscovered(found) } },
                )
                if (automaticOpen && screen is Screen.Connect) {
                    val picked = automaticTerminal(discovered, recents.firstOrNull())
                    if (picked != null) {
                        automaticOpen = false
                        // Cleared before connecting because connect can reach openSession, whose
                        // stopDiscovery would otherwise cancel this very coroutine before it
                        // finishes.
                        discoveryJob = null
                        connect(picked)
                    } else {
                        findingRestaurant = false
                    }
                }
            } finally {
                discovering = false
                // A join that is already in flight owns the flag from here on.
                val joinStillOwnsIt = joinJob?.isActive == true
                if (!joinStillOwnsIt) findingRestaurant = false
            }
        }
    }
    private var discoveryJob: Job? = null

    /** Whether automatic LAN verification can be attempted at all. */
    val canVerifyTerminals: Boolean
        get() = hasLocalNetworkAccess(getApplication())

    fun stopDiscovery() {
        discoveryJob?.cancel()
        discoveryJob = null
        discovering = false
    }

    internal fun onDiscovered(terminal: Terminal) {
        // Recover a missing name from where we have seen this machine before.
        val named = terminal.copy(name = terminal.name ?: recents.firstOrNull { it.id == terminal.id }?.name)
        discovered = mergeTerminals(discovered, named, recents.firstOrNull())
    }

    fun restartDiscovery() {
        stopDiscovery()
        discovered = emptyList()
        startDiscovery()
    }

    /**
     * Whatever the QR holds, [parseQrPayload] decides what it means and the
     * resulting state is rendered.
     */
    fun onScanned(raw: String) {
        when (val parsed = parseQrPayload(raw)) {
            is QrPayload.TerminalAddress -> connect(parsed.terminal, parsed.wifi)
            is QrPayload.WifiJoin -> startJoin(parsed.credentials, expected = null)
            is QrPayload.NotLocal -> {
                notice = Notice(
                    "That QR points at “" + parsed.host + "”, out on the internet. " +
                        "Resto Staff only opens a Resto PC on your own network.",
                )
                setScreen(Screen.Connect)
            }
            is QrPayload.Unrecognised -> {
                notice = Notice("That QR code is not from Resto.")
                setScreen(Screen.Connect)
            }
        }
    }

    /**
     * Open [terminal], first joining [wifi]'s network when there is one.
     */
    fun connect(terminal: Terminal, wifi: WifiCredentials? = null) {
        automaticOpen = false
        nameJob?.cancel()
        cancelJoin()
        notice = null
        // Set before the permission check so a held request keeps the same network once it
        // resumes.
        activeWifi = wifi
        if (!hasLocalNetworkAccess(getApplication())) {
            // Hold the requested action until the permission result is known.
            pending = PendingConnect(terminal, wifi)
            awaitingLocalNetworkPermission = terminal
            return
        }
        if (wifi != null) {
            startJoin(wifi, expected = terminal)
            return
        }
        if (isOnLocalNetwork(getApplication())) {
            // A terminal with a server id or other known addresses is checked
            // for a reachable address before it is opened.
            if (terminal.serverId == null && terminal.alternatives.isEmpty()) {
                openSession(terminal)
                return
            }
            joinJob = viewModelScope.launch {
                val reachable = reachableTerminal(terminal)
                if (reachable != null) openSession(reachable) else {
                    findingRestaurant = false
                    notice = Notice("Cannot reach this Resto PC. Refresh or enter its address again.")
                }
            }
            return
        }
        joinJob = viewModelScope.launch {
            // Off the local network, check the terminal answers before opening it.
            keepRoute(terminal)
            // A terminal that does not answer within 1.5 seconds is treated as unreachable.
            if (pingTerminal(terminal, timeoutMs = PRE_CHECK_TIMEOUT_MS)) openSession(terminal) else {
                notice = Notice(
                    "Not on Wi-Fi. Mobile data can't reach the PC. Join the PC's Wi-Fi, " +
                        "or turn on this phone's hotspot if the PC uses it.",
                )
                findingRestaurant = false
                setScreen(Screen.Connect)
            }
        }
    }

    internal fun openSession(terminal: Terminal) {
        // Without a usable WebView there is no session to open.
        val problem = webViewProblem(getApplication())
        if (problem != null) {
            findingRestaurant = false
            notice = Notice(problem)
            setScreen(Screen.Connect)
            return
        }
        stopDiscovery()
        // Keep the name we already knew for the same machine.
        val prior = recents.firstOrNull { it.id == terminal.id }
        val named = terminal.copy(name = terminal.name ?: prior?.name)
        sessionName = named.name
        // Recorded with reachable = null here; onSessionLoaded and onSessionLoadFailed later
        // record true or false.
        recents = store.remember(named, reachable = null)
        // Stored web data from another terminal must not carry over into this session.
        WebStorage.getInstance().deleteAllData()
        keepRoute(named)
        setScreen(Screen.Session(named))
        // Learn the restaurant's name from the machine itself, as long as its session is still showing.
        nameJob = viewModelScope.launch {
            val found = fetchRestaurantName(named) ?: return@launch
            // Compared by id, so a session reopened for the same machine still accepts the name.
            if (screen.let { it is Screen.Session && it.terminal.id == named.id }) {
                sessionName = found
                recents = store.remember(named.copy(name = found), reachable = true)
            }
        }
    }

    private fun startJoin(wifi: WifiCredentials, expected: Terminal?) {
        cancelJoin()
        stopDiscovery()
        // Discovery results are dropped because the phone is about to change networks.
        discovered = emptyList()
        notice = null
        activeWifi = wifi
        setScreen(Screen.Joining(wifi, expected))
        joinState = JoinState.Working("Checking the network")
        joinJob = viewModelScope.launch { runJoin(wifi, expected) }
    }

    fun retryJoin() {
        val current = screen as? Screen.Joining ?: return
        // The Joining screen's terminal is the one the join was expected to reach.
        startJoin(current.wifi, current.terminal)
    }

    /**
     * The person has just come back from the Wi-Fi settings panel, so check
     * again where the join stands.
     */
    fun onReturnedFromWifiSettings() {
        if (screen !is Screen.Joining) return
        cancelJoin()
        joinState = JoinState.Working("Picking up where we left off")
        joinJob = viewModelScope.launch {
            // Give the network a moment to settle before checking.
            delay(RESUME_SETTLE_MS)
            // The screen is read again after the delay; if the user left Joining meanwhile,
            // nothing runs.
            val current = screen as? Screen.Joining ?: return@launch
            runJoin(current.wifi, current.terminal)
        }
    }

    private suspend fun runJoin(wifi: WifiCredentials, expected: Terminal?) {
        // The terminal may already be reachable without joining anything.
        if (expected != null) {
            joinState = JoinState.Working("Checking the network")
            keepRoute(expected)
            if (pingTerminal(expected, timeoutMs = PRE_CHECK_TIMEOUT_MS)) {
                openSession(expected)
                return
            }
        }
        joinState = JoinState.Working("Connecting to " + wifi.ssid)
        // The join is given up to 40 seconds before it counts as failed.
        when (val outcome = joiner.join(wifi, JOIN_TIMEOUT_MS)) {
            is JoinOutcome.Failed -> joinState = outcome.describe(wifi)
            JoinOutcome.Joined -> {
                if (expected == null) {
                    // Nowhere to go: this was a bare network QR.
                    notice = Notice("Joined " + wifi.ssid + ". Now scan the QR code on the PC.", Notice.Tone.Success)
                    setScreen(Screen.Connect)
                    return
                }
                // The PC may take a moment to answer after the join, so probe
                // six times before giving up.
                joinState = JoinState.Working("Opening Resto on the PC")
                // Worked example: one probe plus up to five retries makes six probes; if every
                // probe runs its full timeout, that is 6 × 1800 + 5 × 700 = 14,300 ms before
                // giving up.
                var reachable = pingTerminal(expected, timeoutMs = VERIFY_TIMEOUT_MS)
                var tries = 0
                while (!reachable && tries < VERIFY_ATTEMPTS - 1) {
                    delay(VERIFY_GAP_MS)
                    reachable = pingTerminal(expected, timeoutMs = VERIFY_TIMEOUT_MS)
                    tries += 1
                }
                if (reachable) {
                    openSession(expected)
                } else {
                    joinState = JoinState.Failed(
                        title = "Can't reach the PC",
                        detail = "This phone is on " + wifi.ssid + ", but Resto isn't " +
                            "answering. Check Resto is open on the PC.",
                        fix = null,
                        showsWifi = false,
                    )
                }
            }
        }
    }

    private fun JoinOutcome.Failed.describe(wifi: WifiCredentials): JoinState.Failed = when (reason) {
        JoinFailure.NoWifiHardware -> JoinState.Failed(
            title = "This phone has no Wi-Fi",
            detail = "Connect it to " + wifi.ssid + " another way, then enter the address by hand.",
            fix = null,
            showsWifi = false,
        )
        JoinFailure.WifiDisabled -> JoinState.Failed(
            title = "Wi-Fi is off",
            detail = "Turn on Wi-Fi to join " + wifi.ssid + ".",
            fix = JoinFix.TurnOnWifi,
        )
        JoinFailure.UnusableCredentials -> JoinState.Failed(
            title = "This QR code won't work",
            detail = (detail?.plus(" ") ?: "") + "Show the QR code again on the PC and scan it.",
            fix = null,
            showsWifi = false,
        )
        JoinFailure.Declined -> JoinState.Failed(
            title = "Couldn't join " + wifi.ssid,
            detail = "Make sure Resto WiFi is on at the PC and this phone is close to it.",
            fix = JoinFix.AddNetworkViaSystem,
        )
        JoinFailure.Timeout -> JoinState.Failed(
            title = "Couldn't join " + wifi.ssid,
            detail = "The password may have changed. Show the QR code again on the PC.",
            fix = JoinFix.AddNetworkViaSystem,
        )
        JoinFailure.SystemRefused -> JoinState.Failed(
            title = "This phone blocked the app",
            detail = "Join " + wifi.ssid + " in Wi-Fi settings with the details below, then come back.",
            fix = JoinFix.OpenWifiSettings,
        )
    }

    fun onLocalNetworkPermissionResult(granted: Boolean) {
        // When no request is held, a request without Wi-Fi is rebuilt from the awaited terminal;
        // with neither, the result is ignored, so a repeated result does nothing.
        val continuation = pending ?: awaitingLocalNetworkPermission?.let { PendingConnect(it, null) } ?: return
        // Both are cleared before connect, which sets them again if access is still missing.
        pending = null
        awaitingLocalNetworkPermission = null
        if (granted) {
            connect(continuation.terminal, continuation.wifi)
        } else {
            notice = Notice(
                "Resto Staff needs local network access to reach the PC on your Wi-Fi. " +
                    "Turn it on in Settings → Apps → Resto Staff → Permissions.",
            )
        }
    }

    // --- In-session navigation -------------------------------------------------------

    /**
     * Remembers [terminal] as connected, under the session's name when one is
     * known.
     */
    fun onSessionLoaded(terminal: Terminal) {
        // The name learned from the terminal takes precedence over the one it arrived with.
        val named = terminal.copy(name = sessionName ?: terminal.name)
        recents = store.remember(named, reachable = true)
    }

    /** See [WifiJoiner.pinTo]. */
    fun keepRoute(terminal: Terminal) {
        joiner.pinTo(terminal.host)
    }

    fun onSessionLoadFailed(terminal: Terminal, reason: String) {
        nameJob?.cancel()
        recents = store.remember(terminal, reachable = false)
        // activeWifi travels with the Unreachable screen so retry can join the same network again.
        setScreen(Screen.Unreachable(terminal, reason, activeWifi))
    }

    fun retry(terminal: Terminal) {
        // Try again over the network that was joined for this terminal, if there is one.
        val wifi = (screen as? Screen.Unreachable)?.wifi
        // Without a joined network, the previous route pin is released before trying again.
        if (wifi == null) {
            // Drop the previous route pin so the next attempt starts fresh.
            joiner.release()
        }
        connect(terminal, wifi)
    }

    fun forget(terminal: Terminal) {
        recents = store.forget(terminal)
    }

    fun backToConnect() {
        // A deliberate return to Connect ends any automatic open.
        automaticOpen = false
        findingRestaurant = false
        nameJob?.cancel()
        nameJob = null
        cancelJoin()
        // Returning to Connect drops any route pin so discovery starts without it.
        joiner.release()
        setScreen(Screen.Connect)
    }

    fun requestManualEntry() {
        cancelJoin()
        // The user asked to type an address; discovery must not open a terminal instead.
        automaticOpen = false
        findingRestaurant = false
        notice = null
        manualEntryRequested = true
        setScreen(Screen.Connect)
    }

    /**
     * Resets the request so the Connect hub shows manual entry once.
     */
    fun manualEntryShown() {
        automaticOpen = false
        findingRestaurant = false
        manualEntryRequested = false
    }

    fun dismissNotice() {
        notice = null
    }

    fun wifiSettingsIntent(): Intent = joiner.wifiSettingsIntent()

    fun addNetworkIntent(wifi: WifiCredentials): Intent? = joiner.addNetworkIntent(wifi)

    /**
     * Handles a system back press; returns false when the system should handle
     * it instead.
     */
    fun onBack(): Boolean = when (screen) {
        // Leaving the scanner returns to Connect.
        is Screen.Scan -> {
            backToConnect()
            true
        }
        is Screen.Joining, is Screen.Unreachable, is Screen.Session -> {
            backToConnect()
            true
        }
        // Nothing to go back to here; the system handles it.
        is Screen.Connect, is Screen.Welcome -> false
        is Screen.Permissions -> {
            setScreen(Screen.Welcome)
            true
        }
    }

    /** Stops discovery and releases the network pin when the ViewModel goes away. */
    override fun onCleared() {
        stopDiscovery()
        joiner.release()
    }

    private fun cancelJoin() {
        joinJob?.cancel()
        joinJob = null
    }

    private fun restoreScreen(): Screen {
        // Onboarding comes first, then local network access, then the saved terminal, then the
        // WebView; any failed step falls back to Welcome or Connect.
        if (!onboarding.seen) return Screen.Welcome
        // Without local network access the saved session cannot be reached.
        if (!hasLocalNetworkAccess(getApplication())) return Screen.Connect
        // Null also when the last screen was not a Session, because setScreen stores null then.
        val saved = savedState.get<String>(SESSION_KEY) ?: return Screen.Connect
        val terminal = terminalFromSavedState(saved) ?: return Screen.Connect
        // A restored session still needs a usable WebView.
        return if (webViewProblem(getApplication()) == null) Screen.Session(terminal) else Screen.Connect
    }

    private companion object {
        const val SESSION_KEY = "session-terminal"
    }
}
