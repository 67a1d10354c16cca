package com.pelrorio.staff

import com.pelrorio.staff.data.Terminal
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
    // An empty name or serverId becomes null again; a missing port reads as 9342 and a blank
    // entryPath as "/".
    return Terminal(
        host = host,
        port = json.optInt("port", 9342),
        name = json.optString("name").takeIf { it.isNotBlank() },
        entryPath = json.optString("entryPath").takeIf { it.isNotBlank() } ?: "/",
        serverId = json.optString("serverId").takeIf { it.isNotBlank() },
    )
}
