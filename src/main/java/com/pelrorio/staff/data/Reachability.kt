package com.pelrorio.staff.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Pegamos el endpoint `GET /api/config`. Solo nos interesa `data.restaurant.name`.
 * Devuelve null si no hay respuesta válida o el nombre está vacío.
 */
suspend fun fetchRestaurantName(terminal: Terminal, timeoutMs: Int = 4000): String? =
    withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val url = URL("${terminal.origin}/api/config")
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
            }
            // Cualquier respuesta fuera de 2xx (404, 500, etc.) devuelve null.
            if (conn.responseCode !in 200..299) return@withContext null
            // The body is read only after a 2xx status. Text that is not JSON throws, and the
            // catch below turns it into null.
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(text)
            // When `name` is missing, optString returns an empty string, so the blank check also
            // turns that case into null.
            json.optJSONObject("data")
                ?.optJSONObject("restaurant")
                ?.optString("name")
                ?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        } finally {
            // This runs on every path, including early returns and exceptions, so the connection
            // is always released.
            conn?.disconnect()
        }
    }

suspend fun pingTerminal(terminal: Terminal, timeoutMs: Int = 3000): Boolean =
    withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val url = URL("${terminal.origin}/api/license/status")
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
            }
            // Any HTTP status, even 404 or 500, counts as reachable. Only a failure to connect or
            // read, such as a timeout or a refused connection, returns false.
            conn.responseCode // forza la conexión
            true
        } catch (e: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }

fun localIpv4Interface(context: Context): LocalIpv4? {
    return try {
        // Filtramos interfaces del carrier y de VPN (TRANSPORT_CELLULAR / TRANSPORT_VPN).
        val carrierOrVpnIfaceNames = carrierOrVpnInterfaces(context)

        // The first match in enumeration order wins. A null enumeration gives null.
        NetworkInterface.getNetworkInterfaces()?.asSequence()
            ?.filter { iface -> iface.isUp && !iface.isLoopback }
            // Saltamos las interfaces del carrier/VPN antes de iterar sus direcciones.
            ?.filter { iface -> iface.name !in carrierOrVpnIfaceNames }
            ?.flatMap { iface -> iface.interfaceAddresses?.asSequence() ?: emptySequence() }
            ?.mapNotNull { ifaceAddr ->
                val addr = ifaceAddr.address as? Inet4Address ?: return@mapNotNull null
                // Only private-range IPv4 addresses are kept. Public and link-local addresses are
                // skipped.
                if (addr.isLoopbackAddress || !addr.isSiteLocalAddress) return@mapNotNull null
                LocalIpv4(
                    address = addr,
                    prefixLength = ifaceAddr.networkPrefixLength.toInt(),
                    broadcast = ifaceAddr.broadcast as? Inet4Address,
                )
            }
            ?.firstOrNull()
    } catch (e: Throwable) {
        // Any failure, including permission errors, reads as "no local IPv4".
        null
    }
}

/**
 * Nombres de interfaces que NO queremos escanear aunque tengan IPv4 privada:
 * datos del carrier y VPNs activas.
 */
private fun carrierOrVpnInterfaces(context: Context): Set<String> {
    val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
        // Without ConnectivityManager the set is empty and no interface is filtered out.
        as? ConnectivityManager ?: return emptySet()
    return cm.allNetworks.mapNotNull { network ->
        val caps = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
        val isCellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        val isVpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        if (isCellular || isVpn) {
            // A network without an interface name cannot be excluded, so its addresses are still
            // scanned.
            cm.getLinkProperties(network)?.interfaceName
        } else {
            null
        }
    }.toSet()
}

/**
 * Devuelve true si el dispositivo tiene algún transporte local activo (Wi-Fi / Ethernet / Bluetooth)
 * o, si no, una IPv4 local válida según `localIpv4Interface`. Sin ConnectivityManager o ante un
 * error devuelve true.
 */
fun isOnLocalNetwork(context: Context): Boolean {
    val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
        as? ConnectivityManager ?: return true
    return try {
        // A network whose capabilities are unavailable does not count as local.
        val hasLocalTransport = cm.allNetworks.any { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@any false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        }
        // Si Android reportó transport local, damos por bueno con cualquiera sea el IPv4.
        // Si !hasLocalTransport pero hay IP local, también OK.
        hasLocalTransport || localIpv4Interface(context) != null
    } catch (e: Throwable) {
        true // optimista
    }
}
