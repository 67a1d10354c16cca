package com.pelrorio.staff.data

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * The recently-connected Terminal list, kept on the device (SharedPreferences) so it
 * survives app restarts. This is just connection memory: the small list of Terminals
 * the user has paired with.
 */
class TerminalStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("resto-terminals", Context.MODE_PRIVATE)

    fun load(): List<Terminal> {
        // A missing key or unparseable JSON gives an empty list instead of throwing.
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        val arr = runCatching { JSONArray(raw) }.getOrElse { return emptyList() }
        val out = ArrayList<Terminal>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries without a host cannot be dialled, so they are dropped.
            val host = o.optString("host").takeIf { it.isNotBlank() } ?: continue
            out.add(
                Terminal(
                    host = host,
                    port = o.optInt("port", DEFAULT_PORT),
                    name = o.optString("name").takeIf { it.isNotBlank() },
                    lastConnectedAt = o.optLong("lastConnectedAt", 0L),
                    lastReachable = o.optBoolean("lastReachable", false),
                    serverId = o.optString("serverId").takeIf { it.isNotBlank() },
                ),
            )
        }
        // Most recently connected first.
        return out.sortedByDescending { it.lastConnectedAt }
    }

    /** Remember a Terminal (insert, or refresh its reachability/time), newest first. */
    fun remember(terminal: Terminal, reachable: Boolean?): List<Terminal> {
        // Merge with what we already know about this Terminal so an unknown reachability
        // or a missing name/serverId doesn't clobber what was seen before — which keeps
        // the SAME Brand re-scanned from a new IP as one row instead of two.
        val prior = load().find { sameTerminal(it, terminal) }
        // The timestamp is always refreshed, so this entry sorts first on the next load.
        val entry = terminal.copy(
            name = terminal.name ?: prior?.name,
            lastConnectedAt = System.currentTimeMillis(),
            lastReachable = reachable ?: prior?.lastReachable ?: false,
            serverId = terminal.serverId ?: prior?.serverId,
        )
        // Key by the server's Brand id when we have it — a QR scan and its discovered
        // server can carry different synthetic ids for the SAME Brand, and the list
        // must hold ONE entry per Brand.
        val next = (listOf(entry) + load().filterNot { sameTerminal(it, entry) }).take(MAX_ENTRIES)
        // next holds at most MAX_ENTRIES; since load() is newest first, the oldest entries fall
        // off.
        save(next)
        return next
    }

    /** Forget a Terminal ("Remove"). */
    fun forget(terminal: Terminal): List<Terminal> {
        // This matches on id only, not sameTerminal, so an entry with the same serverId but
        // another id stays.
        val next = load().filterNot { it.id == terminal.id }
        save(next)
        return next
    }

    private fun save(list: List<Terminal>) {
        val arr = JSONArray()
        for (t in list) {
            arr.put(
                JSONObject().apply {
                    put("host", t.host)
                    put("port", t.port)
                    // Null is written as "", which load() reads back as null through its
                    // isNotBlank check.
                    put("name", t.name ?: "")
                    put("serverId", t.serverId ?: "")
                    put("lastConnectedAt", t.lastConnectedAt)
                    put("lastReachable", t.lastReachable)
                },
            )
        }
        // apply() updates the in-memory prefs at once, so a load() right after sees the new list;
        // the disk write happens later.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    private companion object {
        const val KEY = "recent"
        const val MAX_ENTRIES = 6
    }
}
