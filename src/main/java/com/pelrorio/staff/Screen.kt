/*
 * The places the app can be; Joining, Session and Unreachable carry the terminal and Wi-Fi that a
 * join, reopen or retry needs.
 */
package com.pelrorio.staff

import com.pelrorio.staff.data.Terminal
import com.pelrorio.staff.data.WifiCredentials

/**
 * Where the app is.
 */
sealed interface Screen {
    data object Welcome : Screen
    data object Scan : Screen
    data object Connect : Screen
    /**
     * terminal is null for a bare network QR, so nothing opens after joining.
     */
    data class Joining(val wifi: WifiCredentials, val terminal: Terminal?) : Screen
    data class Session(val terminal: Terminal) : Screen
    data class Unreachable(val terminal: Terminal, val reason: String, val wifi: WifiCredentials? = null) : Screen
    data object Permissions : Screen
}
