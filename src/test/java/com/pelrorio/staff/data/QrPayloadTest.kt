/*
 * Checks the parsing helpers: how parseQrPayload turns pairing URLs, WIFI: codes and bare
 * addresses into QrPayload cases, when WifiCredentials reports a problem, and which hosts
 * isLocalAddress accepts. The address helper casts its result to TerminalAddress, so a case that
 * parses to anything else fails with a ClassCastException.
 */
package com.pelrorio.staff.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What a scanned or typed text turns into, what Wi-Fi credentials can join, and which hosts are local. */
@RunWith(RobolectricTestRunner::class)
class QrPayloadTest {

    /**
     * fallbackPort is the port used when the text names none; it is DEFAULT_PORT unless a case
     * passes another.
     */
    private fun address(raw: String, fallbackPort: Int = DEFAULT_PORT) =
        parseQrPayload(raw, fallbackPort) as QrPayload.TerminalAddress

    @Test
    fun pairingUrls() {
        // No hotspot: host, port and route as written.
        assertEquals(
            QrPayload.TerminalAddress(Terminal("10.0.0.5", 9345, entryPath = "/pos?table=4"), null),
            parseQrPayload("http://10.0.0.5:9345/pos?table=4"),
        )
        // Standard base64 ('+' sent as %2B, padding kept): the hotspot is read, the other query stays.
        val standard = address(
            "http://192.168.1.20:9346/pos?table=4&i=UmVzdG8%2BP1dpfkZp&t=cMOkc3N3w7ZyZD8%2BPg%3D%3D&lang=es",
        )
        // The i and t query parameters carry the network name and the password in base64.
        assertEquals(WifiCredentials("Resto>?Wi~Fi", "pässwörd?>>"), standard.wifi)
        // i and t are removed from the entry path, while table and lang keep their order.
        assertEquals(Terminal("192.168.1.20", 9346, entryPath = "/pos?table=4&lang=es"), standard.terminal)
        // base64url without padding; no t means an open network; no path means "/".
        val url = address("http://resto-pc?i=UmVzdG8_Pg&t=cMOkc3N3w7ZyZD8-Pg")
        // This uses the base64url alphabet ('_' and '-') without padding, and it must give the
        // same password as the standard spelling above.
        assertEquals(WifiCredentials("Resto?>", "pässwörd?>>"), url.wifi)
        // With no port, DEFAULT_PORT is used, and a missing path becomes "/".
        assertEquals(Terminal("resto-pc", DEFAULT_PORT, entryPath = "/"), url.terminal)
        // Without t the password is empty, which WifiCredentials accepts as an open network.
        assertEquals(WifiCredentials("Resto?>", ""), address("http://10.0.0.5/?i=UmVzdG8_Pg").wifi)
    }

    @Test
    fun wifiCodesAndBareAddresses() {
        // Fields may come in any order, and a backslash escapes ';', ':' and '\' inside values.
        assertEquals(
            QrPayload.WifiJoin(WifiCredentials("My;Net:1", "pa\\ss;word")),
            parseQrPayload("WIFI:T:WPA;S:My\\;Net\\:1;P:pa\\\\ss\\;word;;"),
        )
        // The prefix is matched case-insensitively, and T:nopass drops whatever P: holds.
        assertEquals(
            QrPayload.WifiJoin(WifiCredentials("Cafe", "")),
            parseQrPayload("wifi:S:Cafe;T:nopass;P:ignored;;"),
        )
        // A code without an S: field stays Unrecognised and keeps its raw text.
        assertEquals(QrPayload.Unrecognised("WIFI:T:WPA;P:secret12;;"), parseQrPayload("WIFI:T:WPA;P:secret12;;"))

        // Surrounding spaces are trimmed.
        assertEquals(Terminal("192.168.1.7", 8080), address(" 192.168.1.7:8080 ").terminal)
        assertEquals(Terminal("192.168.1.7", DEFAULT_PORT), address("192.168.1.7").terminal)
        assertEquals(Terminal("resto.local", 9400), address("resto.local", fallbackPort = 9400).terminal)

        // NotLocal keeps only the host and drops the scheme, path and port.
        assertEquals(QrPayload.NotLocal("example.com"), parseQrPayload("https://example.com/menu"))
        assertEquals(QrPayload.NotLocal("8.8.8.8"), parseQrPayload("8.8.8.8:9342"))
        // Blank text, plain words, an IPv6 literal and a host name containing '_' are all
        // Unrecognised.
        for (raw in listOf("", "   ", "hello there", "http://[::1]:9342/", "http://host_name/")) {
            assertEquals(raw, QrPayload.Unrecognised(raw), parseQrPayload(raw))
        }
    }

    @Test
    fun wifiCredentialBounds() {
        // problem and isUsable must agree: the credentials are usable exactly when there is no
        // problem.
        fun check(ssid: String, password: String, problem: String?) {
            val wifi = WifiCredentials(ssid, password)
            assertEquals("$ssid/$password", problem, wifi.problem)
            assertEquals(problem == null, wifi.isUsable)
        }
        val eight = "12345678"
        val sixtyThree = "p".repeat(63)
        check("Resto", "", null) // open network
        // '€' takes 3 UTF-8 bytes, so ten of them plus "ab" is 32 bytes, the longest accepted;
        // eleven make 33 and are refused.
        check("€".repeat(10) + "ab", eight, null) // 32 UTF-8 bytes
        check("Resto", sixtyThree, null)
        check("", eight, "The QR code did not carry a network name.")
        check("  ", "", "The QR code did not carry a network name.")
        check("€".repeat(11), eight, "The network name in the QR code is too long to be a real Wi-Fi network.")
        check("Resto", "1234567", "The Wi-Fi password in the QR code is too short. Android needs at least 8 characters.")
        // Spaces count toward the length, so three spaces are still too short.
        check("Resto", "   ", "The Wi-Fi password in the QR code is too short. Android needs at least 8 characters.")
        // 64 characters, one more than the 63 accepted just above.
        check("Resto", sixtyThree + "p", "The Wi-Fi password in the QR code is longer than a Wi-Fi password can be.")
    }

    @Test
    fun localAddresses() {
        // Loopback, 10.x, 172.16 to 172.31, 192.168 and 169.254 addresses count as local, as do
        // single-label and .local names in any case.
        for (host in listOf(
            "127.0.0.1", "10.1.2.3", "172.16.0.1", "172.31.255.255", "192.168.77.1", "169.254.3.4",
            "resto-pc", "Resto-PC", "till.local", "pc2",
        )) assertTrue(host, isLocalAddress(host))
        // Addresses just outside each range, an octet over 255, an all-digit name, an empty host
        // and a name containing '_' are not local.
        for (host in listOf(
            "8.8.8.8", "172.15.0.1", "172.32.0.1", "192.169.0.1", "169.253.0.1", "256.1.1.1",
            "example.com", "12345", "", "resto_pc",
        )) assertFalse(host, isLocalAddress(host))
    }
}
