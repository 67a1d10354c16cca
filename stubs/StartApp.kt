// The app's start here, where Robolectric stands in for the phone: starts the terminal stand-in
// (when -Dstart.terminal names its restaurant), then MainActivity, inside the test JVM's LAN
// namespace with every stand-in loaded; walks the taps given in -Dstart.taps and prints the text
// that the screen shows each time it changes; at the end writes BUILD_DIR/screen.png where
// Robolectric can draw it. Run through the README's start command (its name keeps it out of the
// test run). Settings (system properties):
//   start.terminal, start.serverId (srv-1), start.port (9342)  the terminal stand-in
//   start.taps   comma-separated steps: a label to tap (waited for up to 20 s), "back",
//                "type:TEXT" into the text field, "stop terminal", "wait:SECONDS"
//   start.seconds (15)  how long the app runs after the last step
package com.pelrorio.staff.stubs

import android.Manifest
import com.pelrorio.staff.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    private var shown = emptyList<String>()

    /** Prints the screen's text when it has changed. */
    private fun print() {
        val now = Phone.texts()
        if (now != shown) println("screen: " + now.joinToString(" | ").also { shown = now })
    }

    private fun show(seconds: Long) {
        val end = System.currentTimeMillis() + seconds * 1000
        do {
            Phone.idle(10)
            print()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    @Test
    fun start() {
        val terminal = System.getProperty("start.terminal")?.let {
            TerminalServer(it, System.getProperty("start.serverId", "srv-1"), System.getProperty("start.port", "9342").toInt()).start()
        }
        // Frames come only as the clock runs, one at a time, so each screen is seen as it passes.
        ShadowChoreographer.setPaused(true)
        // The person has allowed the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(2)
        for (step in System.getProperty("start.taps", "").split(',').map(String::trim).filter(String::isNotEmpty)) {
            println("step: $step")
            when {
                step == "back" -> activity.onBackPressedDispatcher.onBackPressed()
                step == "stop terminal" -> terminal?.close()
                step.startsWith("type:") -> Phone.type(step.removePrefix("type:"))
                step.startsWith("wait:") -> show(step.removePrefix("wait:").toLong())
                else -> {
                    Phone.waitFor(step, 20_000)
                    Phone.tap(step)
                }
            }
            show(1)
        }
        show(System.getProperty("start.seconds", "15").toLong())
        val png = File(System.getProperty("start.png", "target/screen.png"))
        println(if (Phone.screenshot(png)) "screen drawn to $png" else "Robolectric could not draw the screen")
        terminal?.close()
    }
}
