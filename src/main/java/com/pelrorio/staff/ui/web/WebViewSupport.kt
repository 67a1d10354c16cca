package com.pelrorio.staff.ui.web

import android.content.Context
import android.webkit.WebSettings

// Lowest Chromium major version accepted for the embedded web pages.
private const val MIN_CHROMIUM = 111

/** Why the embedded web surface can't run on this device, or `null` when it can.
 *  The WebView's Chromium version is read from the `Chrome/nnn` part of its default user agent;
 *  if no version can be found, no problem is reported. */
fun webViewProblem(context: Context): String? {
    // Any exception here, not only a missing provider, ends in the update-or-enable message rather
    // than reaching the caller.
    val userAgent = try {
        WebSettings.getDefaultUserAgent(context)
    } catch (e: Exception) {
        // No usable WebView on this device.
        return "This phone can't open web pages right now. Update or turn on " +
            "\"Android System WebView\" in the Play Store, then try again."
    }
    // For example, "... Chrome/120.0.6099.0 ..." gives 120.
    val major = Regex("Chrome/(\\d+)").find(userAgent)?.groupValues?.get(1)?.toIntOrNull() ?: return null
    // The bound is inclusive: 111 passes and 110 fails.
    return if (major >= MIN_CHROMIUM) null
    else "This phone's \"Android System WebView\" is too old to show Resto. " +
        "Update it (and Chrome) in the Play Store, then try again."
}
