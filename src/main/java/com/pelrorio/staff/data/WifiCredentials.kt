package com.pelrorio.staff.data

/**
 * The Wi-Fi network the QR code asks the device to join.
 *
 * SSID is capped at 32 bytes (a raw SSID is 32 octets) and the passphrase at 8 to 63
 * characters. These are self-checked so a bad QR code surfaces a readable reason.
 */
data class WifiCredentials(
    val ssid: String,
    /** Empty means an open network. */
    val password: String,
) {
    val isOpen: Boolean get() = password.isEmpty()

    /** Whether these credentials could possibly be valid before handing them to Android. */
    val isUsable: Boolean
        get() {
            if (ssid.isBlank()) return false
            // Counts UTF-8 bytes, so 11 three-byte characters make 33 bytes and are rejected.
            if (ssid.toByteArray().size > SSID_MAX_BYTES) return false
            // Only an empty password counts as open; a whitespace password still has to meet the
            // length range.
            if (isOpen) return true
            // Inclusive range: 7 characters fail, 8 and 63 pass.
            return password.length in PASSPHRASE_MIN .. PASSPHRASE_MAX
        }

    /**
     * Why these credentials will not join, or null when they look fine. Kept separate from
     * [isUsable] so the UI can show the specific reason instead of a bare disabled button.
     */
    val problem: String? get() = when {
        ssid.isBlank() -> "The QR code did not carry a network name."
        ssid.toByteArray().size > SSID_MAX_BYTES ->
            "The network name in the QR code is too long to be a real Wi-Fi network."
        // These checks follow the same order as isUsable, so problem is null exactly when isUsable
        // is true.
        !isOpen && password.length < PASSPHRASE_MIN ->
            "The Wi-Fi password in the QR code is too short. Android needs at least $PASSPHRASE_MIN characters."
        !isOpen && password.length > PASSPHRASE_MAX ->
            "The Wi-Fi password in the QR code is longer than a Wi-Fi password can be."
        else -> null
    }

    /** Deliberately never includes the password. */
    override fun toString() = "WifiCredentials(ssid=$ssid, open=$isOpen)"

    companion object {
        /** A raw SSID is 32 octets of UTF-8, not 32 characters. */
        const val SSID_MAX_BYTES = 32

        const val PASSPHRASE_MIN = 8
        const val PASSPHRASE_MAX = 63
    }
}
