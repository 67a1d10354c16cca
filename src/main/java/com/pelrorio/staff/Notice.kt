package com.pelrorio.staff

/** A one-line notice shown to the person, with its tone. */
data class Notice(
    val text: String,
    val tone: Tone = Tone.Warning,
) {
    /**
     * Tone defaults to Warning, so success notices must pass Success explicitly.
     */
    enum class Tone { Warning, Success }
}
