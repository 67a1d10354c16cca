package com.pelrorio.staff.data

import android.content.Context

/**
 * Whether the first-run flow (Welcome, then Permissions) has been seen, kept on the device
 * (SharedPreferences) so it survives app restarts and shows only once.
 */
class OnboardingStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("resto-onboarding", Context.MODE_PRIVATE)

    var seen: Boolean
        get() = prefs.getBoolean(KEY, false)
        // apply() updates the in-memory prefs at once; the disk write happens later.
        set(value) = prefs.edit().putBoolean(KEY, value).apply()

    private companion object {
        const val KEY = "seen"
    }
}
