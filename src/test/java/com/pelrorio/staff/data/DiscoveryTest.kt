package com.pelrorio.staff.data

import com.pelrorio.staff.stubs.TerminalServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The beacon reply's reading, and discovery's phases on the LAN namespace (this phone: 192.168.77.1 and .100). */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {

    private val host = "192.168.77.1"

    @Test
    fun beaconReplies() {
        assertEquals(
            Terminal(host, 9345, name = "Uno", serverId = "srv-1"),
            parseBeaconReply("""{"app":"resto","port":9345,"name":"  Uno ","serverId":"srv-1"}""", host),
        )
        assertEquals(Terminal("resto-pc", 9400), parseBeaconReply("""{"app":"resto","name":" "}""", "resto-pc", 9400))
        for ((reply, from) in listOf(
            """{"app":"resto","port":9342}""" to "8.8.8.8", // the packet's source decides, and it is not local
            """{"app":"other","port":9342}""" to host,
            """{"app":"resto","port":0}""" to host,
            """{"app":"resto","port":65536}""" to host,
            "RESTO 9342" to host,
        )) assertNull(reply, parseBeaconReply(reply, from))
    }

    /** A device whose discovery document names [port] instead of its own. */
    private fun pointingAt(port: Int): HttpServer = HttpServer.create(InetSocketAddress(0), 0).apply {
        createContext("/api/discovery") { exchange ->
            val body = """{"data":{"app":"resto","port":$port}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    private fun discover(known: List<Terminal>): List<Terminal> {
        val found = Collections.synchronizedList(mutableListOf<Terminal>())
        runBlocking { withTimeout(60_000) { discoverTerminals(RuntimeEnvironment.getApplication(), known) { found += it } } }
        return found.toList()
    }

    @Test
    fun discoveryPhases() {
        val known = TerminalServer("Known", "srv-k", port = 0, beaconPort = 0).start()
        val beacon = TerminalServer("Beacon", "srv-b", port = 0).start()
        val swept = TerminalServer("Swept", "srv-w", port = DEFAULT_PORT, beaconPort = 0).start()
        val toKnown = pointingAt(known.port)
        val twice = pointingAt(toKnown.address.port)
        try {
            // The known probe (following the port its document names, keeping the stored route and
            // time) and the beacon both answer, so the subnet is not swept. The beacon's reply comes
            // from whichever of the phone's own addresses the kernel picks.
            val first = discover(listOf(Terminal(host, toKnown.address.port, entryPath = "/tables", lastConnectedAt = 7)))
            assertEquals(
                setOf(
                    Terminal(host, known.port, "Known", "/tables", 7, serverId = "srv-k"),
                    Terminal(host, beacon.port, "Beacon", serverId = "srv-b"),
                ),
                first.map { it.copy(host = host) }.toSet(),
            )
            // A named port is followed once: a second document naming yet another port is not.
            assertNull(runBlocking { reachableTerminal(Terminal(host, twice.address.port)) })

            // Nothing known and no beacon: the sweep finds the terminal on the default port at the
            // phone's other address.
            beacon.close()
            val second = discover(emptyList())
            assertEquals(listOf(DEFAULT_PORT to "srv-w"), second.map { it.port to it.serverId })
            assertTrue(second[0].host in setOf("192.168.77.1", "192.168.77.100"))
        } finally {
            listOf(known, beacon, swept).forEach { it.close() }
            listOf(toKnown, twice).forEach { it.stop(0) }
        }
    }
}
