package com.pelrorio.staff.data

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.annotation.RequiresApi
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Private, so it is visible only within this file.
 */
private const val TAG = "RestoWifi"

/**
 * Joins the venue Wi-Fi network from stored credentials.
 *
 * - API 29+ requests the network through a `WifiNetworkSpecifier` and binds the process
 *   to it once it is available.
 * - API 28 and below add or update a [WifiConfiguration] through [WifiManager] and wait
 *   for the connection, see [joinWithConfiguration].
 */
class WifiJoiner(context: Context) {

    /**
     * Null when the service is unavailable; every caller then returns early or fails.
     */
    private val connectivity = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    private var callback: ConnectivityManager.NetworkCallback? = null
    private var bound: Network? = null

    suspend fun join(credentials: WifiCredentials, timeoutMs: Long): JoinOutcome {
        val wifi = this.wifi ?: return JoinOutcome.Failed(JoinFailure.NoWifiHardware)
        if (!credentials.isUsable) return JoinOutcome.Failed(JoinFailure.UnusableCredentials, credentials.problem)

        // If reading the state throws, Wi-Fi counts as off. Android 10+ then fails with
        // WifiDisabled, and older versions try to switch the radio on.
        val enabled = runCatching { wifi.isWifiEnabled }.getOrDefault(false)

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The specifier path does not switch the radio on, so it has to be on already.
            if (!enabled) return JoinOutcome.Failed(JoinFailure.WifiDisabled)
            joinWithSpecifier(credentials, timeoutMs)
        } else {
            joinWithConfiguration(wifi, credentials, enabled, timeoutMs)
        }
    }

    /**
     * Android 10+. Requests the network through a specifier and binds the process to it
     * when it becomes available.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private suspend fun joinWithSpecifier(credentials: WifiCredentials, timeoutMs: Long): JoinOutcome {
        val cm = connectivity ?: return JoinOutcome.Failed(JoinFailure.SystemRefused)

        val specifier = try {
            WifiNetworkSpecifier.Builder()
                .setSsid(credentials.ssid)
                .apply { if (!credentials.isOpen) setWpa2Passphrase(credentials.password) }
                .build()
        } catch (e: IllegalArgumentException) {
            // The builder rejects a passphrase the standard cannot use and some SSIDs.
            return JoinOutcome.Failed(JoinFailure.UnusableCredentials, e.message)
        }

        // The default request requires internet access. Removing it lets the request match a venue
        // network that has none.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        // Drops any earlier request and binding first, so at most one callback is ever registered.
        release()

        return suspendCancellableCoroutine { cont ->
            var settled = false
            // Guards against a second resume, which throws. The callback stays registered after
            // Joined, so onAvailable can fire again later. Each repeat still calls bind, but the
            // result is never resumed twice.
            val onSettle = { outcome: JoinOutcome ->
                if (!settled) {
                    settled = true
                    cont.resume(outcome)
                }
            }

            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Joined is reported even when binding fails; only the log in bind records
                    // that.
                    bind(network)
                    onSettle(JoinOutcome.Joined)
                }

                override fun onUnavailable() {
                    // Not found before the timeout or declined by the user; both end here. The
                    // request has ended, so pinTo and pinToWifi may pin again.
                    callback = null
                    onSettle(JoinOutcome.Failed(JoinFailure.Declined))
                }

                override fun onLost(network: Network) {
                    // Unbinds only when the lost network is the one bound. Losing any other
                    // network changes nothing.
                    if (bound == network) unbind()
                }
            }

            try {
                // With a timeout, the platform calls onUnavailable once it expires without a
                // match.
                cm.requestNetwork(request, cb, timeoutMs.toInt())
                // Stored only after requestNetwork succeeds. pinTo and pinToWifi back off only
                // while a request is actually registered.
                callback = cb
            } catch (e: SecurityException) {
                Log.w(TAG, "requestNetwork refused", e)
                onSettle(JoinOutcome.Failed(JoinFailure.SystemRefused, e.message))
                return@suspendCancellableCoroutine
            } catch (e: RuntimeException) {
                Log.w(TAG, "requestNetwork failed", e)
                onSettle(JoinOutcome.Failed(JoinFailure.SystemRefused, e.message))
                return@suspendCancellableCoroutine
            }

            // A cancelled join unregisters the request and unbinds. After Joined, the request
            // stays registered until release() is called.
            cont.invokeOnCancellation { release() }
        }
    }

    /**
     * Android 9 and below. Turns the radio on if it is off and waits up to
     * [RADIO_WARMUP_MS] for it, then adds or updates a [WifiConfiguration] for the
     * network, enables it and waits for the connection.
     */
    @Suppress("DEPRECATION")
    private suspend fun joinWithConfiguration(
        wifi: WifiManager,
        credentials: WifiCredentials,
        enabledAtStart: Boolean,
        timeoutMs: Long,
    ): JoinOutcome = withContext(Dispatchers.IO) {
        if (!enabledAtStart) {
            // setWifiEnabled returns before the radio is actually up.
            val asked = runCatching { wifi.setWifiEnabled(true) }.getOrDefault(false)
            // A false result or an exception fails at once, without waiting for the radio.
            if (!asked) return@withContext JoinOutcome.Failed(JoinFailure.WifiDisabled)
            if (!awaitWifiEnabled(wifi, RADIO_WARMUP_MS)) {
                return@withContext JoinOutcome.Failed(JoinFailure.WifiDisabled)
            }
        }

        // WifiConfiguration expects a text SSID in double quotes. The lookup of the saved network
        // below compares against this same quoted form.
        val quoted = "\"${credentials.ssid}\""
        val configuration = WifiConfiguration().apply {
            SSID = quoted
            status = WifiConfiguration.Status.ENABLED
            allowedProtocols.set(WifiConfiguration.Protocol.RSN)
            allowedProtocols.set(WifiConfiguration.Protocol.WPA)
            allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)

            if (credentials.isOpen) {
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            } else {
                // A quoted preSharedKey is read as a text passphrase rather than a hex key.
                preSharedKey = "\"${credentials.password}\""
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
                allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
                allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
            }
        }

        // Reusing the existing network id updates the saved network instead of adding
        // a duplicate of it.
        val existingId = runCatching { wifi.configuredNetworks }.getOrNull()
            ?.firstOrNull { it.SSID == quoted }?.networkId ?: -1

        val networkId = if (existingId != -1) {
            configuration.networkId = existingId
            val updated = runCatching { wifi.updateNetwork(configuration) }.getOrDefault(-1)
            // If the update is refused, the saved entry is enabled as it stands, with its old
            // settings.
            if (updated != -1) updated else existingId
        } else {
            runCatching { wifi.addNetwork(configuration) }.getOrDefault(-1)
        }

        if (networkId == -1) {
            Log.w(TAG, "the platform would not accept the configuration")
            return@withContext JoinOutcome.Failed(JoinFailure.SystemRefused)
        }

        // Disconnecting first, then enableNetwork with attemptConnect, moves the radio to this
        // network. Only enableNetwork's result counts, and any exception counts as false.
        val enabled = runCatching {
            wifi.disconnect()
            val ok = wifi.enableNetwork(networkId, true)
            wifi.reconnect()
            ok
        }.getOrDefault(false)
        if (!enabled) return@withContext JoinOutcome.Failed(JoinFailure.SystemRefused)

        if (awaitConnected(wifi, credentials.ssid, timeoutMs)) JoinOutcome.Joined
        else JoinOutcome.Failed(JoinFailure.Timeout)
    }

    /**
     * Waits for the radio to come up by polling [WifiManager.isWifiEnabled].
     */
    @Suppress("DEPRECATION")
    private suspend fun awaitWifiEnabled(wifi: WifiManager, timeoutMs: Long): Boolean =
        poll(timeoutMs) { runCatching { wifi.isWifiEnabled }.getOrDefault(false) }

    @Suppress("DEPRECATION")
    private suspend fun awaitConnected(wifi: WifiManager, ssid: String, timeoutMs: Long): Boolean =
        poll(timeoutMs) {
            // The active network must be Wi-Fi before the SSID is looked at.
            if (!isWifiConnected()) return@poll false
            // The reported SSID may be hidden as <unknown ssid> or missing; then the
            // connectivity check above decides. Only a *different* SSID fails this check.
            val connected = runCatching { wifi.connectionInfo?.ssid }
                .getOrNull()?.removeSurrounding("\"")

            connected.isNullOrBlank() ||
                connected == UNKNOWN_SSID ||
                connected == ssid
        }

    private fun isWifiConnected(): Boolean {
        val cm = connectivity ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Polls [condition] every [POLL_INTERVAL_MS] until it passes or [timeoutMs] elapses.
     */
    private suspend fun poll(timeoutMs: Long, condition: () -> Boolean): Boolean =
        try {
            // The condition runs once before the first delay. RADIO_WARMUP_MS allows about 40
            // checks at 250 ms each.
            withTimeout(timeoutMs) {
                while (!condition()) delay(POLL_INTERVAL_MS)
                true
            }
        } catch (e: TimeoutCancellationException) {
            // Only this withTimeout's own expiry becomes false. Cancellation of the caller still
            // propagates.
            false
        }

    /**
     * Binds the process's sockets to [network] and remembers it as the bound network.
     */
    private fun bind(network: Network) {
        val cm = connectivity ?: return
        val ok = runCatching { cm.bindProcessToNetwork(network) }.getOrDefault(false)
        // On failure, bound keeps its previous value.
        if (ok) bound = network else Log.w(TAG, "joined the network but could not bind the process to it")
    }

    /**
     * Binds the process to the Wi-Fi network whose subnet contains the IPv4 [host], or
     * unbinds it when no Wi-Fi network does. Does nothing while a join request is
     * registered or when [host] is not an IPv4 address.
     */
    fun pinTo(host: String) {
        val cm = connectivity ?: return
        // A registered join request owns the binding.
        if (callback != null) return
        val octets = ipv4Octets(host) ?: return

        val eligible = runCatching { cm.allNetworks.toList() }.getOrDefault(emptyList())
        val venue = eligible.firstOrNull { network ->
            val capabilities = cm.getNetworkCapabilities(network) ?: return@firstOrNull false
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return@firstOrNull false

            cm.getLinkProperties(network)?.linkAddresses.orEmpty().any { link ->
                val own = link.address.address
                // Only 4-byte link addresses are compared, so IPv6 addresses never match.
                own.size == 4 && sameSubnet(own, octets, link.prefixLength)
            }
        }

        val pinned = bound
        if (venue == null) {
            if (pinned != null) unbind()
            return
        }
        // Already bound to this network, so nothing is rebound.
        if (venue == pinned) return

        bind(venue)
    }

    /**
     * Binds the process to a Wi-Fi network, or unbinds it when there is none. Nothing
     * changes while the process is unbound and the active network is already Wi-Fi.
     */
    fun pinToWifi() {
        if (callback != null) return // see pinTo
        val cm = connectivity ?: return

        fun isWifi(network: Network?): Boolean {
            if (network == null) return false
            val capabilities = cm.getNetworkCapabilities(network) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }

        // While unbound and the default network is already Wi-Fi, default routing is left alone.
        if (bound == null && isWifi(cm.activeNetwork)) return

        val eligible = runCatching { cm.allNetworks.toList() }.getOrDefault(emptyList())
        // Takes the first Wi-Fi network in allNetworks order, which need not be the active one.
        val venue = eligible.firstOrNull(::isWifi)
        val pinned = bound
        if (venue == null) {
            if (pinned != null) unbind()
            return
        }
        if (venue == pinned) return

        bind(venue)
    }

    /**
     * Compares the first [prefixLength] bits of two IPv4 addresses, one bit at a time.
     */
    private fun sameSubnet(own: ByteArray, target: List<Int>, prefixLength: Int): Boolean {
        // Clamping keeps byteIndex within 0..3. A prefix of 0 or less compares nothing and matches
        // any address.
        val length = prefixLength.coerceIn(0, 32)
        for (bit in 0 until length) {
            val mask = 0x80 ushr (bit % 8)
            val byteIndex = bit / 8
            if ((own[byteIndex].toInt() and mask) != (target[byteIndex] and mask)) return false
        }
        return true
    }

    private fun unbind() {
        val cm = connectivity ?: return
        runCatching { cm.bindProcessToNetwork(null) }
        bound = null
    }

    fun release() {
        val cm = connectivity
        // Unregister failures are ignored, and callback is cleared either way, so release() can be
        // called repeatedly.
        callback?.let { runCatching { cm?.unregisterNetworkCallback(it) } }
        callback = null
        if (bound != null) unbind()
    }

    /**
     * Intent for the system Wi-Fi settings: the Wi-Fi panel on Android 10+, the Wi-Fi
     * settings screen below that.
     */
    fun wifiSettingsIntent(): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent(Settings.Panel.ACTION_WIFI)
        } else {
            // The Wi-Fi settings screen, started as a new task.
            Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

    /**
     * Intent for the system's add-network screen holding a suggestion built from
     * [credentials], on Android 11+. Returns null below that or when the suggestion
     * cannot be built.
     */
    fun addNetworkIntent(credentials: WifiCredentials): Intent? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null

        // Any exception from the builder, such as a rejected passphrase, yields null.
        val suggestion = runCatching {
            WifiNetworkSuggestion.Builder()
                .setSsid(credentials.ssid)
                .apply { if (!credentials.isOpen) setWpa2Passphrase(credentials.password) }
                .build()
        }.getOrNull() ?: return null

        // EXTRA_WIFI_NETWORK_LIST takes an ArrayList of suggestions; this one holds a single
        // entry.
        return Intent(Settings.ACTION_WIFI_ADD_NETWORKS)
            .putParcelableArrayListExtra(
                Settings.EXTRA_WIFI_NETWORK_LIST, arrayListOf(suggestion),
            )
    }

    private companion object {

        /** Interval between checks in [poll]. */
        const val POLL_INTERVAL_MS = 250L

        // How long the Android 9-and-below path waits for the Wi-Fi radio to come up
        // after asking.
        const val RADIO_WARMUP_MS = 10_000L

        /** SSID reported by [WifiManager] when the real one is hidden. */
        const val UNKNOWN_SSID = "<unknown ssid>"
    }
}
