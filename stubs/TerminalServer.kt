// Stand-in for the Resto PC (the "terminal"): the venue's HTTP server the app discovers, pings and
// opens in its session, plus its UDP discovery beacon on 9343. Run it only inside the LAN
// namespace (../shared/lan-sandbox), by itself through main() or from tests through start()/close().
package com.pelrorio.staff.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The probe a phone broadcasts; a datagram starting with it gets the beacon reply. */
private const val PROBE_MAGIC = "RESTO_DISCOVER_V1"

/**
 * One terminal named [name] with id [serverId], answering HTTP on [port] (0 picks a free one)
 * and discovery probes on UDP [beaconPort], on all addresses.
 */
class TerminalServer(
    val name: String,
    val serverId: String,
    port: Int = 9342,
    private val beaconPort: Int = 9343,
) : Closeable {

    /** The HTTP port actually listened on, once started. */
    var port: Int = port
        private set

    private var http: HttpServer? = null
    private var workers: ExecutorService? = null
    private var beacon: DatagramSocket? = null

    fun start(): TerminalServer {
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "terminal-http").apply { isDaemon = true } }
        val server = HttpServer.create(InetSocketAddress(port), 64)
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.executor = pool
        server.start()
        port = server.address.port
        http = server
        workers = pool

        // SO_REUSEADDR has to be set before binding, so the socket is made unbound first.
        val socket = DatagramSocket(null).apply {
            reuseAddress = true
            broadcast = true
            bind(InetSocketAddress(beaconPort))
        }
        beacon = socket
        Thread({ listen(socket) }, "terminal-beacon").apply { isDaemon = true }.start()
        return this
    }

    override fun close() {
        beacon?.close()
        beacon = null
        http?.stop(0)
        http = null
        workers?.shutdownNow()
        workers = null
    }

    /** The identity both the discovery document and the beacon reply carry. */
    private fun identity(): String =
        """{"app":"resto","port":$port,"name":${json(name)},"serverId":${json(serverId)}}"""

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when (path) {
            "/api/discovery" -> send(exchange, 200, "application/json", """{"data":${identity()}}""")
            "/api/config" -> send(exchange, 200, "application/json", """{"data":{"restaurant":{"name":${json(name)}}}}""")
            // The license check always refuses; the app only needs the PC to answer.
            "/api/license/status" -> send(exchange, 403, "application/json", """{"error":"license refused"}""")
            else -> send(exchange, 200, "text/html; charset=utf-8", page(path))
        }
    }

    /** A plain page naming the restaurant and the path, linking to a second page. */
    private fun page(path: String): String {
        val next = if (path == "/tables") "/" else "/tables"
        return "<!doctype html><html><head><title>${html(name)}</title></head><body>" +
            "<h1>${html(name)}</h1><p>${html(path)}</p><a href=\"$next\">$next</a></body></html>"
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun listen(socket: DatagramSocket) {
        val buffer = ByteArray(512)
        val magic = PROBE_MAGIC.toByteArray(Charsets.US_ASCII)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (_: Exception) {
                break // closed by close()
            }
            if (packet.length < magic.size) continue
            if (!magic.indices.all { buffer[packet.offset + it] == magic[it] }) continue
            val reply = identity().toByteArray(Charsets.UTF_8)
            runCatching { socket.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
        }
    }
}

/** [text] as a JSON string literal. */
private fun json(text: String): String = buildString {
    append('"')
    for (c in text) when {
        c == '"' -> append("\\\"")
        c == '\\' -> append("\\\\")
        c < ' ' -> append("\\u%04x".format(c.code))
        else -> append(c)
    }
    append('"')
}

private fun html(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** `TerminalServer NAME SERVER_ID [HTTP_PORT]`, e.g. `TerminalServer "Trattoria Uno" srv-1 9342`. */
fun main(args: Array<String>) {
    if (args.size < 2) {
        System.err.println("usage: TerminalServer NAME SERVER_ID [HTTP_PORT]")
        kotlin.system.exitProcess(2)
    }
    val server = TerminalServer(args[0], args[1], args.getOrNull(2)?.toInt() ?: 9342).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    println("Terminal \"${server.name}\" (${server.serverId}) on HTTP ${server.port}, beacon UDP 9343")
    Thread.currentThread().join()
}
