/*
 * Runs the settings screen and the keyboard against an in-process HTTP server that serves files
 * under stubs/update-server, covering update discovery, download, checksum failure, the install
 * hand-off and error messages. Before each test the server starts on a free loopback port, and the
 * updater's base-URL system property is pointed at it; after each test the server stops and the
 * property is restored. Tests fill replaced before opening the activity, then poll the semantics
 * tree, because checks and downloads finish asynchronously.
 */
package one.aml.securekeyboard

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import one.aml.securekeyboard.Ime.Companion.labels
import one.aml.securekeyboard.settings.SettingsActivity
import one.aml.securekeyboard.update.KeyboardUpdateService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The updater against the stand-in server's files, served in-process; [replaced] swaps a file's body (null: 404). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UpdateTest {
    /**
     * Keys are request paths such as "/downloads/version.json". A key present with a null value
     * gives a 404, which differs from an absent key: an absent key falls through to the file on
     * disk.
     */
    private val replaced = mutableMapOf<String, String?>()
    private lateinit var server: HttpServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is built, so stop can put the previous value back.
     */
    private val defaultBaseUrl = System.getProperty(KeyboardUpdateService.BASE_URL_PROPERTY)
    private val stubFile = "aml-secure-keyboard-1.3.0.apk"

    @Before
    fun serve() {
        // Port 0 lets the system pick a free port, which is read back through server.address.port
        // when the property is set.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // Membership is checked before lookup so that a null entry is served as a 404 instead
            // of reading the file.
            val body = if (path in replaced) replaced[path]?.toByteArray() else File("stubs/update-server$path").takeIf { it.isFile }?.readBytes()
            // A length of -1 tells HttpServer that no body follows the 404.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let(out::write) }
        }
        server.start()
        // This must run before open(), because the activity checks for updates as soon as it
        // opens.
        System.setProperty(KeyboardUpdateService.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stop() {
        server.stop(0)
        System.setProperty(KeyboardUpdateService.BASE_URL_PROPERTY, defaultBaseUrl)
    }

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.texts() = Ime.semanticsNodes(window.decorView).flatMap { it.labels() }

    /**
     * Makes up to 300 rounds of about 10 ms idling plus a 10 ms sleep and returns the first label
     * that starts with prefix. On timeout it fails and lists the current labels.
     */
    private fun SettingsActivity.awaitText(prefix: String): String {
        repeat(300) {
            texts().firstOrNull { it.startsWith(prefix) }?.let { return it }
            Ime.idle(10)
            Thread.sleep(10)
        }
        error("no '$prefix' in ${texts()}")
    }

    private fun SettingsActivity.click(label: String) {
        // Takes the first node that carries the label and also has a click action, so plain text
        // with the same words is skipped.
        Ime.semanticsNodes(window.decorView).first { label in it.labels() && SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun openingChecksAndDownloadThenInstallHandsTheFileOn() {
        val activity = open()
        activity.awaitText("Version 1.3.0 is available")
        assertTrue("Faster accent picker" in activity.texts().joinToString())
        activity.click("Download")
        activity.awaitText("Version 1.3.0 is ready to install")
        val file = File(app.cacheDir, "updates/$stubFile")
        assertTrue(file.readBytes().contentEquals(File("stubs/update-server/downloads/$stubFile").readBytes()))

        // With install permission denied, Install must open the unknown-app-sources settings
        // screen instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        activity.click("Install")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.click("Install")
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://one.aml.securekeyboard.fileprovider/updates/$stubFile", install.dataString)
    }

    @Test
    fun wrongChecksumEndsInErrorAndDeletesTheFile() {
        // Rewrites every 64-hex-digit sha256 value to 64 zeros, so the downloaded APK cannot match
        // it.
        replaced["/downloads/version.json"] = File("stubs/update-server/downloads/version.json").readText()
            .replace(Regex("\"sha256\": \"[0-9a-f]{64}\""), "\"sha256\": \"${"0".repeat(64)}\"")
        val activity = open()
        activity.awaitText("Version 1.3.0 is available")
        activity.click("Download")
        assertEquals("Update failed: APK checksum mismatch", activity.awaitText("Update failed"))
        assertFalse(File(app.cacheDir, "updates/$stubFile").exists())
    }

    @Test
    fun releasesListIsTheFallbackAndANotNewerReleaseIsUpToDate() {
        // With version.json returning a 404, the first open still finds 1.3.0, so the update comes
        // from releases.json.
        replaced["/downloads/version.json"] = null
        open().awaitText("Version 1.3.0 is available")
        // The second open sees a list holding only 1.2.2.
        replaced["/downloads/releases.json"] = """[{"platform": "secureKeyboard", "version": "1.2.2", "buildNumber": 10202, "file": "a.apk"}]"""
        assertEquals("You are up to date (v1.2.2)", open().awaitText("You are up to date"))
    }

    @Test
    fun unreachableServerEndsInErrorWithAMessage() {
        // Stopping the server before open makes the check fail, and the message must carry detail
        // after the prefix.
        server.stop(0)
        val message = open().awaitText("Update failed")
        assertTrue(message, message.length > "Update failed: ".length)
    }

    @Test
    fun keyboardChecksWhenARecheckIsDueAndShowsTheDot() {
        val ime = Ime.show(checkDue = true)
        // Uses the same polling bound as awaitText, about 6 s at most.
        repeat(300) {
            if (ime.has("Update available")) return
            Ime.idle(10)
            Thread.sleep(10)
        }
        error("no update dot on the settings key")
    }
}
