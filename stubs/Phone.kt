// Stand-in for the phone's screen and the person's finger, for the app hosted by Robolectric:
// reads the text that the Compose windows show, taps and types through their semantics actions,
// lets the main looper's clock run, and draws the screen to a PNG where Robolectric can.
package com.pelrorio.staff.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

object Phone {

    /** The root views of every window on screen, the activity's first (dialogs and sheets after). */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance)
        return (views as List<*>).filterIsInstance<View>().filter { it.isAttachedToWindow }
    }

    /** The views of [type] in [view]'s tree; one that is found is not looked inside. */
    private fun <T> find(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view))
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /** Every merged semantics node on screen, in drawing order. */
    private fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return windows().flatMap { find(it, ViewRootForTest::class.java) }.flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The WebViews on screen. */
    fun webViews(): List<WebView> = windows().flatMap { find(it, WebView::class.java) }

    /** The text the screen shows, one entry a piece, top window last; a web page by its address. */
    fun texts(): List<String> = webViews().map { "web page ${it.url}" } + nodes().flatMap { it.words() }

    /** Lets the main looper run for [ms] of its clock, in steps shorter than a frame (15 ms). */
    fun idle(ms: Long = 50) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((ms / 10).toInt().coerceAtLeast(1)) { looper.idleFor(Duration.ofMillis(10)) }
    }

    /**
     * Runs the app (and the real time that its network calls take) until [condition] holds;
     * false when [timeoutMs] of real time pass first.
     */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Waits until some piece of the screen contains [text]. */
    fun waitFor(text: String, timeoutMs: Long = 10_000): Boolean =
        waitUntil(timeoutMs) { texts().any { text in it } }

    /** Taps the last clickable thing on screen whose text (or description) is [label]. */
    fun tap(label: String, long: Boolean = false) {
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        val node = nodes().lastOrNull { n -> label in n.words() && n.config.getOrNull(action) != null }
            ?: error("nothing to tap named \"$label\" on ${texts()}")
        node.config[action].action?.invoke()
    }

    /** Types [text] into the text field on screen. */
    fun type(text: String) {
        val field = nodes().lastOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: error("no text field on ${texts()}")
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    /** Draws the activity's window into [file] as a PNG; false where Robolectric cannot draw. */
    fun screenshot(file: File): Boolean = runCatching {
        val root = windows().first()
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.isSuccess
}
