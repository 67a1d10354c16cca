// Stand-in for the Resto PC's Wi-Fi hotspot (the access point the app joins): a Robolectric shadow of
// ConnectivityManager whose requestNetwork for a WifiNetworkSpecifier accepts the join when the
// specifier's SSID and passphrase match the access point's own, set by the system properties
// resto.ap.ssid and resto.ap.passphrase (no SSID set: no access point in range), and refuses it
// otherwise. Everything else stays Robolectric's ShadowConnectivityManager.
package com.pelrorio.staff.stubs

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager

@Implements(ConnectivityManager::class)
class ShadowWifiAccessPoint : ShadowConnectivityManager() {

    @Implementation
    override fun requestNetwork(
        request: NetworkRequest,
        networkCallback: ConnectivityManager.NetworkCallback,
        timeoutMs: Int,
    ) {
        // Registered like any request, so unregisterNetworkCallback finds it.
        super.requestNetwork(request, networkCallback, timeoutMs)
        val specifier = request.networkSpecifier as? WifiNetworkSpecifier
        val ssid = System.getProperty("resto.ap.ssid")
        // The platform's specifier keeps a WPA2 passphrase in quotes; an open network has none.
        val passphrase = specifier?.wifiConfiguration?.preSharedKey?.removeSurrounding("\"") ?: ""
        val joined = specifier != null && ssid != null &&
            specifier.ssidPatternMatcher.match(ssid) &&
            passphrase == System.getProperty("resto.ap.passphrase", "")
        val network = if (joined) wifiNetwork() else null
        Handler(Looper.getMainLooper()).post {
            if (network != null) networkCallback.onAvailable(network) else networkCallback.onUnavailable()
        }
    }

    /** The Wi-Fi network Robolectric models (its default one carries TRANSPORT_WIFI). */
    private fun wifiNetwork(): Network? = allNetworks.firstOrNull {
        getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }
}
