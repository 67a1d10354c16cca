package com.pelrorio.staff.data

/** How a [WifiJoiner.join] ended. */
sealed interface JoinOutcome {
    data object Joined : JoinOutcome

    /** [detail] is the platform's or the credentials' own reason, when there is one. */
    data class Failed(val reason: JoinFailure, val detail: String? = null) : JoinOutcome
}

/** Why a join failed; the view model turns each one into the text the Joining screen shows. */
enum class JoinFailure { NoWifiHardware, WifiDisabled, UnusableCredentials, Declined, Timeout, SystemRefused }
