package com.pelrorio.staff

import com.pelrorio.staff.data.Terminal
import com.pelrorio.staff.data.WifiCredentials

/**
 * A connect waiting on a permission, carrying the terminal and Wi-Fi the next attempt needs.
 */
internal data class PendingConnect(val terminal: Terminal, val wifi: WifiCredentials?)
