package one.aml.securekeyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import one.aml.securekeyboard.settings.SettingsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric (run by start.sh, not by the test suite): the keyboard shown
 * over a text field, and SettingsActivity as the launcher opens it; a PNG of each.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun start() {
        val ime = Ime.show()
        ime.type("hi")
        shot(ime.host.window.decorView, "keyboard.png")
        println("Keyboard over a text field; the field holds: '${ime.text}'")

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The update check on opening runs against the configured server.
        repeat(100) { Ime.idle(50); Thread.sleep(20) }
        // The loop above gives 5000 ms of looper time (100 × 50) and about 2 s of real sleep, so
        // work on other threads can post its result before the shot.
        shot(settings.window.decorView, "settings.png")
        val texts = Ime.semanticsNodes(settings.window.decorView).flatMap { with(Ime) { it.labels() } }
        println("Settings shows: " + texts.take(12).joinToString(" | "))
        // Only labels starting with one of these three prefixes count as update status.
        println("Update status: " + texts.filter { it.startsWith("Version") || it.startsWith("You are") || it.startsWith("Update failed") })
    }

    /**
     * The view must already be laid out: a zero width or height makes createBitmap throw.
     */
    private fun shot(v: View, name: String) {
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val out = File("target/screens", name).apply { parentFile.mkdirs() }
        // PNG is lossless, so the quality value 100 has no effect.
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREEN ${out.absolutePath} (${v.width}x${v.height})")
    }
}
