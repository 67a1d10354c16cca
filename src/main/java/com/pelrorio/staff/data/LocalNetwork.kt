package com.pelrorio.staff.data

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.net.Inet4Address

/** This device's private IPv4 address on the local network, with its prefix and broadcast. */
data class LocalIpv4(
    val address: Inet4Address,
    val prefixLength: Int,
    val broadcast: Inet4Address?,
) {
    /** The address's four octets, 0 to 255 each. */
    val octets: List<Int>? get() = ipv4Octets(address.hostAddress.orEmpty())
}

/** The four octets of a dotted IPv4 literal such as "192.168.1.5", or null for anything else. */
fun ipv4Octets(host: String): List<Int>? {
    val parts = host.split('.')
    if (parts.size != 4) return null
    return parts.map { part ->
        if (part.isEmpty() || part.length > 3 || part.any { it !in '0'..'9' }) return null
        part.toInt().takeIf { it <= 255 } ?: return null
    }
}

/**
 * Whether [host] can only be on a local network: an IPv4 literal in the loopback, private
 * (10/8, 172.16/12, 192.168/16) or link-local range, or a name that only lives on a local
 * network (localhost, a name of one label, a name under .local). Nothing is resolved.
 */
fun isLocalAddress(host: String): Boolean {
    val name = host.lowercase()
    val octets = ipv4Octets(name)
    if (octets != null) {
        val (a, b) = octets
        return a == 127 || a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168) ||
            (a == 169 && b == 254)
    }
    if (name.endsWith(".local")) return true
    // One label of name characters; digits alone are an address form, not a name.
    return name.isNotEmpty() && name.all { it in 'a'..'z' || it in '0'..'9' || it == '-' } &&
        name.any { it !in '0'..'9' }
}

/**
 * Whether this Android release has the local network permission (newer than SDK 35). Read at each
 * call, so the answer follows the running release.
 */
val localNetworkPermissionApplies: Boolean
    get() = Build.VERSION.SDK_INT > Build.VERSION_CODES.VANILLA_ICE_CREAM

/** Whether the app may reach the local network: always where the permission does not apply. */
fun hasLocalNetworkAccess(context: Context): Boolean =
    !localNetworkPermissionApplies ||
        context.checkSelfPermission(ACCESS_LOCAL_NETWORK) == PackageManager.PERMISSION_GRANTED

private const val ACCESS_LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"
