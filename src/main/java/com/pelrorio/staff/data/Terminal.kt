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
