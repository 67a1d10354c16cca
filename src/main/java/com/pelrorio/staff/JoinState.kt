package com.pelrorio.staff

/**
 * Joining the terminal's hotspot is either mid-step or stopped.
 */
sealed interface JoinState {

    /**
     * Still joining; [label] names the step currently in progress.
     */
    data class Working(val label: String) : JoinState

    /**
     * The join has stopped. [fix] is an optional way out, and [showsWifi] tells whether the
     * network details are shown with the failure.
     */
    data class Failed(
        val title: String,
        val detail: String,
        val fix: JoinFix? = null,
        val showsWifi: Boolean = true,
    ) : JoinState
}
