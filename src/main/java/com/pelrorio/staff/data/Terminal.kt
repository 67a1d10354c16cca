package com.pelrorio.staff.data

data class Terminal(
    val host: String,
    val port: Int,
    val name: String? = null,
    val entryPath: String = "/",
    val lastConnectedAt: Long = 0L,
    /**
     * Si el último ping fue exitoso.
     */
    val lastReachable: Boolean = false,
    /**
     * Identificador del servidor que esta terminal representa. Nullable.
     */
    val serverId: String? = null,
    /**
     * Terminales alternativas (otros hosts/puertos).
     */
    val alternatives: List<Terminal> = emptyList(),
) {
    /**
     * Identity is host and port only, so name and serverId do not affect it.
     */
    val id: String get() = "$host:$port"
    val address: String get() = "$host:$port"
    val origin: String get() = "http://$host:$port"
    val entryUrl: String get() = "$origin$entryPath"
    val displayName: String get() = name?.takeIf { it.isNotBlank() } ?: address
}

/**
 * Whether two entries describe the same Terminal. Idempotency is keyed on the
 * SERVER's Brand id whenever both sides carry one, so a discovered entry and a
 * QR-scanned entry for the same Brand collapse to one row instead of appearing twice.
 */
fun sameTerminal(a: Terminal, b: Terminal): Boolean {
    // Compare by serverId only when both sides have one; if only one side has it, the ids are
    // compared instead.
    val ka = if (a.serverId != null && b.serverId != null) a.serverId else a.id
    val kb = if (b.serverId != null && a.serverId != null) b.serverId else b.id
    return ka == kb
}

/**
 * Merges a scanned/discovered Terminal into a list, de-duplicating and recording any
 * same-Brand alternative URL. Pure: [previous] is the Terminal the user was on before
 * the merge, if any.
 */
fun mergeTerminals(terminals: List<Terminal>, terminal: Terminal, previous: Terminal? = null): List<Terminal> {
    val idx = terminals.indexOfFirst { sameTerminal(it, terminal) }
    // No match means a new Terminal, appended at the end.
    if (idx < 0) return terminals + terminal
    val existing = terminals[idx]
    // Keep the scanned entry if the user was on it; otherwise keep the stored entry.
    val wasThisOne = previous?.id == terminal.id
    val primary = if (wasThisOne) terminal else existing

    // distinctBy keeps the first entry per id, so the stored entry wins over a scanned one with
    // the same id.
    val pool = (listOf(existing) + existing.alternatives + terminal + terminal.alternatives)
        .distinctBy { it.id }
    // Alternatives are cleared on each copy so nesting never goes deeper than one level.
    val alternatives = pool.filter { it.id != primary.id }.map { it.copy(alternatives = emptyList()) }

    val merged = primary.copy(
        serverId = terminal.serverId ?: existing.serverId,
        alternatives = alternatives,
    )
    return terminals.mapIndexed { i, t -> if (i == idx) merged else t }
}

/**
 * Decides which Terminal to offer a one-tap auto-connect to, from the CURRENTLY
 * discovered terminals and the previously-paired (persisted) one. It never returns a guess:
 *
 *  - a paired Terminal that is still currently discovered is offered, and its `serverId`
 *    guards against dialling a DIFFERENT device that now holds that host:port;
 *  - otherwise a SINGLE discovered Terminal is offered;
 *  - otherwise nothing — with zero or many candidates the user picks.
 */
fun automaticTerminal(terminals: List<Terminal>, previous: Terminal?): Terminal? = when {
    // A remembered Terminal that is not discovered now gives null, even when exactly one other
    // Terminal is discovered.
    previous != null -> terminals.find { sameTerminal(it, previous) }
    else -> terminals.singleOrNull()
}
