package com.pelrorio.staff.data

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

// ─── Auto-discovery: find the terminal(s) on the local network ────────────────
//
//   1. Probe every known terminal with one HTTP GET each.
//   2. Send a UDP probe to the broadcast address(es) and listen for replies.
//   3. Sweep the local /24 (or narrower) subnet on the terminal's HTTP ports,
//      but only when 1 and 2 found nothing.
//
// Every path verifies the HTTP discovery document (the app field) before
// emitting anything, so an unrelated device answering a beacon or a port
// does not surface as a terminal. Only IPv4 is used.

internal const val DISCOVERY_PORT = 9343
private const val PROBE_MAGIC = "RESTO_DISCOVER_V1"
private const val PROBE_BYTES = 256
private const val REPLY_BUFFER_BYTES = 512
private const val BEACON_READ_TIMEOUT_MS = 250    // Kept small: the overall beacon window below is the real budget; this just bounds how long one blocking receive waits before the loop re-checks the deadline
private const val BEACON_WINDOW_MS = 1_500L
private const val KNOWN_TIMEOUT_MS = 3_000
private const val SWEEP_TIMEOUT_MS = 400
private const val SWEEP_PARALLELISM = 48
private const val MIN_SWEEP_PREFIX = 24

/**
 * Send times (ms after the start of the beacon window) of the UDP probe; each
 * round goes to every broadcast target.
 */
internal val PROBE_SCHEDULE_MS = longArrayOf(0L, 300L, 700L)

/**
 * Finds reachable resto terminals and calls [onFound] for each one as soon
 * as it is verified. Results are deduplicated by terminal id.
 *
 *   1. known terminals (HTTP probe) and UDP beacon, in parallel
 *   2. Subnet sweep on the default and known ports — only if 1 found nothing
 *   3. Subnet sweep on the remaining terminal ports — only if 2 found nothing
 *
 * Callers that need a bounded run should wrap the call in a timeout.
 */
suspend fun discoverTerminals(
    context: Context,
    known: List<Terminal>,
    onFound: suspend (Terminal) -> Unit,
) {
    // Thread-safe dedup — each path verifies and emits its own hits, so the
    // same terminal can arrive more than once.
    val seen = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    // onFound runs at most once per terminal id, whichever path finds it first.
    val emit: suspend (Terminal) -> Unit = { terminal ->
        if (seen.add(terminal.id)) onFound(terminal)
    }

    // 1 + 2 in parallel.
    coroutineScope {
        launch { probeKnown(known, emit) }
        launch { probeBeacon(context, emit) }
    }
    // coroutineScope returns only after both the known probe and the beacon finish, so an empty
    // set here means neither phase found a terminal.
    if (seen.isNotEmpty()) return

    // Default port plus every port a known terminal used, each once.
    val hosts = known.map { it.host }
    val ports = (listOf(DEFAULT_PORT) + known.map { it.port }).distinct()
    sweepSubnet(context, ports, hosts, emit)

    // Fallback only if the sweep above found nothing: try the remaining
    // terminal ports that were not swept yet.
    if (seen.isEmpty()) {
        val remaining = TERMINAL_PORTS.filter { it !in ports }
        if (remaining.isNotEmpty()) sweepSubnet(context, remaining, hosts, emit)
    }
}

internal suspend fun probeKnown(
    known: List<Terminal>,
    onFound: suspend (Terminal) -> Unit,
) {
    if (known.isEmpty()) return
    coroutineScope {
        known.map { candidate ->
            async(Dispatchers.IO) {
                // Known hosts get the longer 3 s timeout; sweep probes use 400 ms.
                val found = probeHttp(candidate.host, candidate.port, KNOWN_TIMEOUT_MS) ?: return@async
                // Keep the stored entry path and last-connected time; host,
                // port, name and serverId come from the probe. Pass through
                // immediately, not collected — a later dead probe must not
                // cost the earlier hits.
                onFound(found.copy(
                    entryPath = candidate.entryPath,
                    lastConnectedAt = candidate.lastConnectedAt,
                ))
            }
        }.awaitAll()
    }
}

internal suspend fun probeBeacon(
    context: Context,
    onFound: suspend (Terminal) -> Unit,
) = withContext(Dispatchers.IO) {
    // Probe goes to the limited broadcast address and, if known, the
    // interface's directed broadcast; addresses that fail to resolve are
    // skipped.
    val local = localIpv4Interface(context)
    val targets = buildList {
        add("255.255.255.255")
        // The directed broadcast is added only when it differs from the limited one, so no target
        // gets each probe twice.
        local?.broadcast?.hostAddress?.let { if (it != "255.255.255.255") add(it) }
    }.mapNotNull { runCatching { InetAddress.getByName(it) }.getOrNull() }
    if (targets.isEmpty()) return@withContext

    // A 256-byte probe with the ASCII magic at the start and the rest left zero.
    val probe = ByteArray(PROBE_BYTES).also {
        PROBE_MAGIC.toByteArray(Charsets.US_ASCII).copyInto(it)
    }
    try {
        DatagramSocket().use { socket ->
            socket.broadcast = true
            socket.soTimeout = BEACON_READ_TIMEOUT_MS
            // Probe copies go out on their own schedule while the loop below
            // receives replies.
            val sender = launch {
                var previous = 0L
                // Schedule values are offsets from the start, so the delays are their differences:
                // sends at 0, 300 and 700 ms means waits of 300 and 400 ms.
                PROBE_SCHEDULE_MS.forEachIndexed { index, at ->
                    if (index > 0) delay(at - previous)
                    previous = at
                    for (target in targets) {
                        runCatching {
                            socket.send(DatagramPacket(probe, probe.size, target, DISCOVERY_PORT))
                        }
                    }
                }
            }
            val deadline = System.currentTimeMillis() + BEACON_WINDOW_MS
            val buffer = ByteArray(REPLY_BUFFER_BYTES)
            while (System.currentTimeMillis() < deadline) {
                // A blocking receive ignores cancellation, so it is checked here, at least every
                // BEACON_READ_TIMEOUT_MS.
                ensureActive()
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                } catch (_: Exception) {
                    break // socket closed or network gone — nothing more to listen for
                }
                // The buffer is reused, so only packet.length bytes count; a reply over 512 bytes
                // is cut off, fails to parse and is dropped.
                val text = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                val fromHost = packet.address?.hostAddress ?: continue
                val beacon = parseBeaconReply(text, fromHost) ?: continue
                // Authenticate via the HTTP doc, not the beacon fields: a packet
                // from an unrelated device on the network must not become
                // a picker entry.
                val terminal = probeHttp(beacon.host, beacon.port) ?: continue
                onFound(terminal)
            }
            // withContext waits for its children, so the sender is cancelled here; otherwise an
            // early break would still wait out the rest of the schedule.
            sender.cancel()
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation reaches the caller instead of being swallowed as a socket
        // failure below.
        throw e
    } catch (_: Exception) {
        // socket could not be opened or failed while listening — no beacon hits
    }
}

/**
 * Extracts a terminal identity from a UDP beacon reply. [fromHost] is the
 * packet's actual source address, never anything advertised inside the
 * packet; replies from non-local addresses are rejected.
 */
fun parseBeaconReply(json: String, fromHost: String, fallbackPort: Int = DEFAULT_PORT): Terminal? {
    if (!isLocalAddress(fromHost)) return null
    val data = runCatching { JSONObject(json) }.getOrNull() ?: return null
    if (data.optString("app") != "resto") return null
    // A missing port falls back to DEFAULT_PORT; 0, negative or over 65535 rejects the reply.
    val port = data.optInt("port", fallbackPort)
    if (port !in 1..65535) return null
    return Terminal(
        host = fromHost,
        port = port,
        name = data.optString("name").trim().takeIf(String::isNotBlank),
        serverId = data.optString("serverId").takeIf(String::isNotBlank),
    )
}

private suspend fun sweepSubnet(
    context: Context,
    ports: List<Int>,
    knownHosts: List<String>,
    onFound: suspend (Terminal) -> Unit,
) {
    val local = localIpv4Interface(context) ?: return
    // Subnets wider than /24 are not swept; for /24 or narrower the whole x.y.z.1–254 range of the
    // first three octets is tried.
    if (local.prefixLength < MIN_SWEEP_PREFIX) return
    val octets = local.octets ?: return
    val prefix = "${octets[0]}.${octets[1]}.${octets[2]}."
    val self = octets[3]

    // Known addresses on this subnet and .1/.100 go first, so they are
    // probed early even if the caller cancels the sweep; the device's own
    // address is skipped.
    val hosts = (knownHosts.filter { it.startsWith(prefix) } +
        listOf("${prefix}1", "${prefix}100") +
        (1..254).map { "$prefix$it" })
        .distinct()
        .filter { it != prefix + self }

    // At most 48 hosts are probed at once; each port try can take up to 400 ms to connect plus 400
    // ms to read.
    val gate = Semaphore(SWEEP_PARALLELISM)
    coroutineScope {
        hosts.map { host ->
            async(Dispatchers.IO) {
                gate.withPermit {
                    // Checked after the permit is granted, because the blocking HTTP probes below
                    // do not react to cancellation.
                    ensureActive()
                    // First hit per host wins; never mix ports.
                    for (port in ports) {
                        val terminal = probeHttp(host, port) ?: continue
                        onFound(terminal)
                        // A host is reported on its first answering port only.
                        break
                    }
                }
            }
        }.awaitAll()
    }
}

/**
 * One probe: GET /api/discovery and read the server identity from the
 * document. null for anything that isn't clearly a resto terminal.
 *
 * If the document reports a different port, the host is probed once more at
 * that port; a second mismatch gives null.
 */
private fun probeHttp(host: String, port: Int, timeoutMs: Int = SWEEP_TIMEOUT_MS, depth: Int = 0): Terminal? {
    val root = getJson("http://$host:$port/api/discovery", timeoutMs) ?: return null
    val data = root.optJSONObject("data") ?: return null
    if (data.optString("app") != "resto") return null
    // A document without a port is taken to mean the port just probed.
    val reportedPort = data.optInt("port", port)
    if (reportedPort !in 1..65535) return null
    if (reportedPort != port) {
        if (depth > 0) return null
        // Follow the reported port at most once: depth stops a document that keeps naming other
        // ports from recursing, and the result then carries the reported port.
        return probeHttp(host, reportedPort, timeoutMs, depth = depth + 1)
    }
    return Terminal(
        host = host,
        port = port,
        name = data.optString("name").trim().takeIf(String::isNotBlank),
        serverId = data.optString("serverId").takeIf(String::isNotBlank),
    )
}

/**
 * Checks whether a saved terminal (or one of its alternative addresses) is
 * reachable as the same server: when the saved terminal has a serverId, a
 * host answering with another serverId is skipped. The result carries the
 * host and port that actually answered.
 */
suspend fun reachableTerminal(terminal: Terminal): Terminal? = withContext(Dispatchers.IO) {
    // The saved address is tried first, then the alternatives in order; the first match wins.
    for (candidate in listOf(terminal) + terminal.alternatives) {
        val found = probeHttp(candidate.host, candidate.port, KNOWN_TIMEOUT_MS) ?: continue
        // A saved terminal without a serverId accepts any resto host that answers.
        if (terminal.serverId != null && found.serverId != terminal.serverId) continue
        // Keep the saved name and entry path, not whatever the terminal
        // reports about itself.
        return@withContext found.copy(name = terminal.name, entryPath = terminal.entryPath)
    }
    null
}

private fun getJson(url: String, timeoutMs: Int): JSONObject? {
    var conn: HttpURLConnection? = null
    return try {
        conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            setRequestProperty("Connection", "close")
            setRequestProperty("Accept", "application/json")
        }
        // Non-2xx answers give null; a failure while reading the status is caught below.
        if (conn.responseCode !in 200..299) return null
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        runCatching { JSONObject(body) }.getOrNull()
    } catch (_: Exception) {
        null // timed out, refused, DNS dead end — this address isn't the terminal
    } finally {
        // Runs on every exit, including the early return and parse failures, so no connection is
        // left open.
        conn?.disconnect()
    }
}
