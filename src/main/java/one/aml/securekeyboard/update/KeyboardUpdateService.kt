/*
 * Checks an update server for a newer build of this keyboard, downloads the APK into the app
 * cache, verifies it and hands it to the system installer. checkForUpdate loads release metadata,
 * compares its build number with BuildConfig.VERSION_CODE and records the outcome in
 * UpdateAvailability, which the cached accessors read back. The RemoteRelease carried by an
 * Available result goes to download, and the returned file goes to installApk. Network work runs
 * on Dispatchers.IO, while progress callbacks are delivered on the main thread.
 */
package one.aml.securekeyboard.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import one.aml.securekeyboard.BuildConfig

class KeyboardUpdateService(private val context: Context) {

    private val availability = UpdateAvailability(context)

    fun updateAvailableCached(): Boolean = availability.isAvailable()

    fun shouldRecheckUpdate(): Boolean = availability.shouldRecheck()

    fun rememberUpdateState(state: UpdateUiState) {
        availability.applyCheckResult(state)
    }

    fun installedLabel(): String =
        "v${BuildConfig.VERSION_NAME}"

    /**
     * Missing or unusable metadata is reported as UpToDate, not as an error. For example, remote
     * build 42 against installed 41 gives Available, and 41 against 41 gives UpToDate. Exceptions
     * from the network or JSON parsing become Error without calling applyCheckResult, so the
     * cached availability keeps the last successful result.
     */
    suspend fun checkForUpdate(): UpdateUiState = withContext(Dispatchers.IO) {
        try {
            val remote = fetchLatestRelease()
            val state =
                if (remote == null) {
                    UpdateUiState.UpToDate(installedLabel())
                } else if (remote.buildNumber > BuildConfig.VERSION_CODE) {
                    UpdateUiState.Available(remote)
                } else {
                    UpdateUiState.UpToDate(installedLabel())
                }
            availability.applyCheckResult(state)
            state
        } catch (e: Exception) {
            UpdateUiState.Error(e.message?.takeIf { it.isNotBlank() } ?: "Update check failed")
        }
    }

    suspend fun download(remote: RemoteRelease, onProgress: (Float) -> Unit): File =
        withContext(Dispatchers.IO) {
        val cacheDir = File(context.cacheDir, "updates").apply { mkdirs() }
        val out = File(cacheDir, remote.file)
        // Comparing canonical paths rejects names such as "../x.apk" that resolve outside the
        // updates folder. The trailing separator stops a sibling folder like "updates2" from
        // passing the prefix test.
        val basePath = cacheDir.canonicalPath + File.separator
        if (!out.canonicalPath.startsWith(basePath)) {
            throw IllegalStateException("Invalid update file name")
        }
        if (out.exists()) out.delete()

        val url = URL("${getBaseUrl()}/downloads/${Uri.encode(remote.file)}")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("Download failed (HTTP ${conn.responseCode})")
            }
            // The size from the metadata takes priority. Content-Length is -1 when the server
            // omits it, and that is clamped to 0, so no per-chunk progress is reported.
            val total =
                when {
                    remote.sizeBytes > 0L -> remote.sizeBytes
                    else -> conn.contentLengthLong.coerceAtLeast(0L)
                }
            conn.inputStream.use { input ->
                FileOutputStream(out).use { output ->
                    val buf = ByteArray(64 * 1024)
                    var written = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        written += n
                        if (total > 0L) {
                            // Example: with a total of 2,000,000 bytes, the first 64 KiB chunk
                            // reports 65536 / 2000000 ≈ 0.033. The clamp keeps the value at 1 if
                            // the server sends more bytes than announced.
                            val progress = (written.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                            // Each chunk switches to the main thread so onProgress can update UI
                            // directly.
                            withContext(Dispatchers.Main.immediate) {
                                onProgress(progress)
                            }
                        }
                    }
                    output.flush()
                }
            }

            // The digest is lowercased to match sha256Hex's output. Any value that is not 64
            // characters long is treated as absent, and the comparison is skipped.
            val expected = remote.sha256?.lowercase(Locale.ROOT)?.takeIf { it.length == 64 }
            if (expected != null && sha256Hex(out) != expected) {
                out.delete()
                throw IllegalStateException("APK checksum mismatch")
            }
            // A final 1f is always sent after verification, even when the total was unknown and no
            // intermediate progress was reported.
            withContext(Dispatchers.Main.immediate) {
                onProgress(1f)
            }
            out
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Without install permission, this opens the settings screen and returns without installing,
     * so the caller has to invoke it again once permission is granted.
     */
    fun installApk(apk: File) {
        if (!apk.exists()) throw IllegalStateException("APK missing")
        if (!context.packageManager.canRequestPackageInstalls()) {
            val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(settings)
            return
        }

        // The file is shared through a content URI under the packageName.fileprovider authority.
        // The read-grant flag lets the installer open it.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun openDownloadsPage() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("${getBaseUrl()}/downloads"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    // Prefer the platform block in version.json, fall back to scanning releases.json.
    private fun fetchLatestRelease(): RemoteRelease? {
        fetchFromVersionJson()?.let { return it }
        return fetchFromReleasesJson()
    }

    private fun fetchFromVersionJson(): RemoteRelease? {
        val root = httpGetJson("${getBaseUrl()}/downloads/version.json") ?: return null
        if (!root.has(PLATFORM) || root.isNull(PLATFORM)) return null
        return parseReleaseBlock(root.getJSONObject(PLATFORM))
    }

    /**
     * Entries are skipped if they are not objects, belong to another platform or fail
     * parseReleaseBlock. The highest buildNumber wins, and on a tie the earlier entry is kept. An
     * empty array yields null.
     */
    private fun fetchFromReleasesJson(): RemoteRelease? {
        val text = httpGetText("${getBaseUrl()}/downloads/releases.json") ?: return null
        val arr = JSONArray(text)
        var best: RemoteRelease? = null
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            if (obj.optString("platform") != PLATFORM) continue
            val candidate = parseReleaseBlock(obj) ?: continue
            if (best == null || candidate.buildNumber > best.buildNumber) {
                best = candidate
            }
        }
        return best
    }

    /**
     * A block is rejected if version or file is blank or buildNumber is missing; a missing
     * buildNumber defaults to -1. The changelog may be an array or a single string, and blank
     * lines are dropped. Defaults: label becomes "v" plus the version, for example "v1.4", and
     * sizeBytes becomes 0.
     */
    private fun parseReleaseBlock(obj: JSONObject): RemoteRelease? {
        val version = obj.optString("version").trim()
        val file = obj.optString("file").trim()
        val build = obj.optInt("buildNumber", -1)
        if (version.isEmpty() || file.isEmpty() || build < 0) return null
        val changelog = mutableListOf<String>()
        when (val c = obj.opt("changelog")) {
            is JSONArray -> for (j in 0 until c.length()) {
                val line = c.optString(j).trim()
                if (line.isNotEmpty()) changelog.add(line)
            }
            is String -> if (c.isNotBlank()) changelog.add(c.trim())
        }
        return RemoteRelease(
            version = version,
            buildNumber = build,
            label = obj.optString("label").ifBlank { "v$version" },
            file = file,
            sizeBytes = obj.optLong("sizeBytes", 0L),
            sha256 = obj.optString("sha256").ifBlank { null },
            publishedAt = obj.optString("publishedAt").ifBlank { null },
            changelog = changelog
        )
    }

    private fun getBaseUrl(): String {
        return System.getProperty(BASE_URL_PROPERTY, BuildConfig.UPDATE_BASE_URL).trimEnd('/')
    }

    private fun httpGetJson(url: String): JSONObject? = httpGetText(url)?.let { JSONObject(it) }

    /**
     * A non-2xx status returns null, which lets a missing version.json fall through to
     * releases.json. Connection failures throw instead and end up in checkForUpdate's catch.
     */
    private fun httpGetText(url: String): String? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        return try {
            val code = conn.responseCode
            if (code !in 200..299) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        return digest.digest().joinToString("") { b -> "%02x".format(b) }
    }

    companion object {
        /**
         * Used both as the key in version.json and as the "platform" value matched in
         * releases.json.
         */
        const val PLATFORM = "secureKeyboard"

        /** JVM system property that points the base URL elsewhere, e.g. at a local stand-in server. */
        const val BASE_URL_PROPERTY = "aml.update.base.url"
        /**
         * These timeouts apply to both metadata and download requests. The read timeout limits
         * each individual read, not the whole transfer.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 60_000
    }
}
