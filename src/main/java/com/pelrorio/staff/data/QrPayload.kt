package com.pelrorio.staff.data

import android.net.Uri
import android.util.Base64

/** Default HTTP port of a terminal. */
const val DEFAULT_PORT = 9342

val TERMINAL_PORTS: List<Int> = listOf(DEFAULT_PORT, 9344, 9345, 9346)

private const val PARAM_SSID = "i"
private const val PARAM_PASSWORD = "t"

/** What a scanned QR code, or a typed address, turned out to be; see [parseQrPayload]. */
sealed class QrPayload {
    /** A terminal on the local network, with the hotspot to join first when the code carries one. */
    data class TerminalAddress(val terminal: Terminal, val wifi: WifiCredentials?) : QrPayload()

    /** A `WIFI:` code: a network to join, with no terminal named. */
    data class WifiJoin(val credentials: WifiCredentials) : QrPayload()

    /** An address whose [host] is not on a local network. */
    data class NotLocal(val host: String) : QrPayload()

    /** Anything else, kept as scanned. */
    data class Unrecognised(val raw: String) : QrPayload()
}

/**
 * Parses a scanned QR string into a pairing target.
 *
 * Accepted shapes:
 *  - a **pairing URL** `http://<host>:<port>/path`, optionally carrying the hotspot in
 *    `?i=<base64 ssid>&t=<base64 password>`;
 *  - a **`WIFI:` string** whose values may be escaped with `\`;
 *  - a **bare `host:port`** pair, which is given an `http://` scheme.
 *
 * A host that does not look like a host name or address gives [QrPayload.Unrecognised]; one that is
 * not a local address gives [QrPayload.NotLocal].
 */
fun parseQrPayload(raw: String, fallbackPort: Int = DEFAULT_PORT): QrPayload {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return QrPayload.Unrecognised(raw)

    // A WIFI: string names a hotspot, not a terminal.
    if (trimmed.startsWith("WIFI:", ignoreCase = true)) {
        val wifi = parseWifiPayload(trimmed)
        return if (wifi.ssid.isNotBlank()) QrPayload.WifiJoin(wifi) else QrPayload.Unrecognised(raw)
    }

    // Without a scheme, "host:port" would parse "host" as the scheme and give no host.
    val scheme = if (trimmed.startsWith("http://", ignoreCase = true) ||
        trimmed.startsWith("https://", ignoreCase = true)
    ) {
        trimmed
    } else {
        "http://$trimmed"
    }
    val uri = runCatching { Uri.parse(scheme) }.getOrNull() ?: return QrPayload.Unrecognised(raw)
    val host = uri.host?.takeIf { looksLikeHost(it) } ?: return QrPayload.Unrecognised(raw)
    if (!isLocalAddress(host)) return QrPayload.NotLocal(host)

    // Uri.port is -1 when the URL has no port.
    val port = uri.port.takeIf { it > 0 } ?: fallbackPort
    val wifi = readWifiCredentials(uri)
    // Keep the path and any non-credential query.
    val path = uri.path.orEmpty().ifEmpty { "/" }
    // Only credentials that were read are dropped from the route; other parameters stay.
    val query = if (wifi != null) queryWithoutCredentials(uri) else uri.query
    val route = if (query.isNullOrEmpty()) path else "$path?$query"
    return QrPayload.TerminalAddress(Terminal(host = host, port = port, entryPath = route), wifi)
}

/**
 * Reads the `i`/`t` hotspot credentials carried by a pairing URL as base64 text.
 *
 * Returns null when the SSID is missing, does not decode to text or is blank, or when a password is
 * present but does not decode to text. A missing or empty password becomes "".
 */
private fun readWifiCredentials(uri: Uri): WifiCredentials? {
    val encodedSsid = runCatching { uri.getQueryParameter(PARAM_SSID) }.getOrNull() ?: return null
    val ssid = decodeField(encodedSsid)?.takeIf { it.isNotBlank() } ?: return null
    val password = runCatching { uri.getQueryParameter(PARAM_PASSWORD) }.getOrNull()
        ?.takeIf { it.isNotEmpty() }
        ?.let { decodeField(it) ?: return null }
        ?: ""
    return WifiCredentials(ssid = ssid, password = password)
}

/** All query parameters other than the credentials, re-encoded, or null when none are left. */
private fun queryWithoutCredentials(uri: Uri): String? {
    val names = runCatching { uri.queryParameterNames }.getOrNull().orEmpty().filter {
        it != PARAM_SSID && it != PARAM_PASSWORD
    }
    if (names.isEmpty()) return null
    return names.joinToString("&") { name ->
        val values = runCatching { uri.getQueryParameters(name) }.getOrNull().orEmpty()
        // A repeated name gives one pair per value, as "a=1&a=2".
        values.joinToString("&") { value -> "${Uri.encode(name)}=${Uri.encode(value)}" }
    }
}

/**
 * Decodes a base64url or standard base64 field to UTF-8 text, or null when it is empty, does not
 * decode or is not text.
 */
private fun decodeField(value: String): String? = runCatching {
    val normalised = value.trim()
        .replace('-', '+')
        .replace('_', '/')
    // Inline runCatching lets this return exit decodeField directly, so a blank field never
    // reaches the decoder.
    if (normalised.isEmpty()) return null
    val bytes = Base64.decode(normalised, Base64.DEFAULT)
    if (bytes.isEmpty()) null
    else String(bytes, Charsets.UTF_8).takeIf { looksLikeText(it) }
}.getOrNull()

/** Rejects empty text and text containing control or replacement characters. */
private fun looksLikeText(value: String): Boolean =
    value.isNotEmpty() && value.none { it.isISOControl() || it == '\uFFFD' }

/** Shape check for a host name or address; nothing is resolved. */
private fun looksLikeHost(host: String): Boolean = host.isNotBlank() && HOST_PATTERN.matches(host)

/** A conservative hostname/IPv4-literal shape check. */
private val HOST_PATTERN = Regex("^[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?$")

/** Parses a `WIFI:S:…;P:…;T:…;` string, honouring `\` escapes. The first value of a field wins. */
private fun parseWifiPayload(payload: String): WifiCredentials {
    val body = payload.substringAfter(':', "")
    val fields = mutableMapOf<String, String>()
    var index = 0
    while (index < body.length) {
        // Field name up to the next ':'. A ';' here means a key:value pair was never read.
        val name = StringBuilder()
        while (index < body.length && body[index] != ':' && body[index] != ';') {
            name.append(body[index])
            index += 1
        }
        // A name ended by ';' or the end of the body has no value; skip past the ';' and read the
        // next field.
        if (index >= body.length || body[index] == ';') {
            index += 1
            continue
        }
        index += 1
        val value = StringBuilder()
        while (index < body.length && body[index] != ';') {
            // A backslash takes the next character literally, so "a\;b" yields "a;b"; a trailing
            // lone backslash is kept as is.
            if (body[index] == '\\' && index + 1 < body.length) index += 1
            value.append(body[index])
            index += 1
        }
        index += 1
        // Names are uppercased, so "s:" and "S:" collide, and getOrPut keeps the first one read.
        fields.getOrPut(name.toString().uppercase()) { value.toString() }
    }
    val nopass = fields["T"].orEmpty().equals("nopass", ignoreCase = true)
    return WifiCredentials(
        ssid = fields["S"].orEmpty(),
        password = if (nopass) "" else fields["P"].orEmpty(),
    )
}
