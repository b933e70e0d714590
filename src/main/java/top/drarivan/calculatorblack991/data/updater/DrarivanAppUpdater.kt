/*
 * Checks a remote JSON release descriptor for a newer build of the app and, if the user agrees,
 * downloads the APK, verifies it and hands it to the system package installer. checkForUpdate runs
 * the metadata request on a background thread and posts its result to the main looper; accepting
 * the dialog calls downloadAndInstall, which streams to a temp file, checks a header signature and
 * a SHA-256 digest, then moves the file into place and launches the installer. Two atomic flags
 * allow at most one check and one download at a time, and a check is refused while a download
 * runs. When install permission is missing, the verified file waits in pendingInstallApk until
 * resumePendingInstall is called after the user returns. Every request goes through
 * openDrarivanConnection, which follows redirects by hand and rejects any URL not starting with
 * ALLOWED_ORIGIN.
 */
package top.drarivan.calculatorblack991.data.updater

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import top.drarivan.calculatorblack991.core.CalcFileProvider

/**
 * Checks and installs CalculatorBlack991 updates from the allowed update origin only.
 */
object DrarivanAppUpdater {
    /**
     * Base metadata URL; checkForUpdate appends a timestamp query, so each request uses a distinct
     * URL.
     */
    private const val LATEST_JSON_URL =
        "https://updates.example/calculatorblack991/latest.json"
    /**
     * Used as the download URL when the JSON has no apkUrl key.
     */
    private const val FALLBACK_APK_URL =
        "https://updates.example/calculatorblack991/calculatorblack991.apk"
    /**
     * Plain string prefix that every requested URL must start with: the metadata URL, the APK URL
     * taken from the JSON, and each redirect target.
     */
    private const val ALLOWED_ORIGIN = "https://updates.example/"
    /**
     * Six hours: 6 × 3,600,000 ms = 21,600,000 ms between automatic startup checks.
     */
    private const val STARTUP_THROTTLE_MS = 6 * 3_600_000L
    /**
     * Number of request attempts in openDrarivanConnection; with 5, up to four redirects are
     * followed, and the fifth response must not be a redirect.
     */
    private const val MAX_REDIRECTS = 5

    /**
     * The one server setting: the system property calc991.server, a base URL such as
     * http://127.0.0.1:8991/ (the stand-in in stubs/), takes the place of the given https origin
     * in the update and heartbeat URLs and in the allowed origin. Unset, the given URLs stand.
     */
    internal fun endpoint(url: String): String =
        System.getProperty("calc991.server")?.let { url.replaceFirst(Regex("^https://[^/]+/"), it) } ?: url

    /**
     * Set while a metadata request is in flight; compareAndSet in checkForUpdate admits one
     * caller, and the worker's finally block clears it.
     */
    private val isChecking = AtomicBoolean(false)
    /**
     * Set for the whole life of the download thread; while set, it also blocks new checks.
     */
    private val isDownloading = AtomicBoolean(false)
    /**
     * Verified APK waiting for install permission; Volatile makes writes from one thread visible
     * to reads on another.
     */
    @Volatile
    private var pendingInstallApk: File? = null

    /**
     * Runs a silent check unless the last successful fetch was under six hours ago, e.g. 2 h ago
     * gives 7,200,000 < 21,600,000 and returns. Failed requests never write last_check_ms, so they
     * are retried on the next startup. Text is English when the locale's language code starts with
     * "en", otherwise Spanish.
     */
    fun checkOnStartup(activity: Activity) {
        val p = activity.getSharedPreferences("calc991_ota", Context.MODE_PRIVATE)
        val last = p.getLong("last_check_ms", 0L)
        if (System.currentTimeMillis() - last < STARTUP_THROTTLE_MS) return
        val isEn = Locale.getDefault().language.lowercase(Locale.US).startsWith("en")
        checkForUpdate(activity, silent = true, isEn = isEn)
    }

    /**
     * Installs the parked APK only once the app may request package installs; otherwise it leaves
     * the file parked for the next call.
     */
    fun resumePendingInstall(activity: Activity) {
        val apk = pendingInstallApk ?: return
        // A missing or empty file clears the slot, so it isn't retried.
        if (!apk.isFile || apk.length() <= 0L) {
            pendingInstallApk = null
            return
        }
        if (activity.packageManager.canRequestPackageInstalls()) {
            // Cleared before launching, so a later resume cannot start a second install of the
            // same file.
            pendingInstallApk = null
            launchPackageInstaller(activity, apk)
        }
    }

    /**
     * silent suppresses the toasts, the up-to-date dialog and the error message, but the update
     * dialog still appears when a newer build exists.
     */
    fun checkForUpdate(activity: Activity, silent: Boolean, isEn: Boolean) {
        // isDownloading is tested first so the short-circuit skips compareAndSet; otherwise
        // isChecking would be left set with no worker to clear it.
        if (isDownloading.get() || !isChecking.compareAndSet(false, true)) {
            if (!silent) {
                Toast.makeText(
                    activity,
                    if (isEn) "Checking for updates..." else "Buscando actualizaciones...",
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }

        // Dialogs and toasts must be created on the UI thread, so the worker posts all results
        // through this handler.
        val handler = Handler(Looper.getMainLooper())
        if (!silent) {
            Toast.makeText(
                activity,
                if (isEn) "Checking updates.example..." else "Buscando actualizaciones en updates.example...",
                Toast.LENGTH_SHORT,
            ).show()
        }

        // Package lookup, network I/O and JSON parsing all run off the main thread.
        Thread {
            try {
                val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                // longVersionCode exists from API 28 onward; toInt keeps its low 32 bits.
                val installedVer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pInfo.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION") pInfo.versionCode
                }
                // When versionName is null, a name is built from the code, e.g. code 12 gives
                // "0.0.12".
                val installedName = pInfo.versionName ?: "0.0.$installedVer"
                val ua = "CalculatorBlack991/$installedName (Android ${Build.VERSION.RELEASE})"

                val conn = openDrarivanConnection(
                    "${endpoint(LATEST_JSON_URL)}?t=${System.currentTimeMillis()}",
                    ua = ua,
                    connectTimeoutMs = 10000,
                    readTimeoutMs = 10000,
                )
                // disconnect in the finally block runs whether the status check throws or the body
                // is read.
                val body = try {
                    if (conn.responseCode !in 200..299) {
                        throw IOException("HTTP ${conn.responseCode}")
                    }
                    conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } finally {
                    conn.disconnect()
                }
                // The throttle time is recorded after a 2xx body is read but before parsing, so
                // malformed JSON still counts as a completed check.
                activity.getSharedPreferences("calc991_ota", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("last_check_ms", System.currentTimeMillis())
                    .apply()
                val j = JSONObject(body)
                // Prefers versionCode, then version, then 0; the same fallback pattern builds
                // remoteName from the code.
                val remoteCode = j.optInt("versionCode", j.optInt("version", 0))
                val remoteName = j.optString("versionName", "0.0.$remoteCode")
                val sizeLabel = j.optString("size", "")
                // Trimmed and lowercased so it compares directly with the lowercase hex digest; a
                // missing key gives an empty string, which later fails the 64-character check.
                val expectedSha256 = j.optString("sha256", "").trim().lowercase(Locale.US)
                val apkUrl = j.optString("apkUrl", endpoint(FALLBACK_APK_URL)).trim()
                val changelog = j.optString("changelog", "").trim()
                // The version code decides first, and names break ties only when codes are equal.
                // Remote 12 "1.4.1" against installed 12 "1.4.0" is newer through compareSemver;
                // remote 11 "2.0" against installed 12 is not.
                val isNewer = remoteCode > installedVer ||
                    (remoteCode == installedVer && compareSemver(remoteName, installedName) > 0)

                handler.post {
                    // The activity may have closed while the request ran, so nothing is shown on a
                    // finishing or destroyed activity.
                    if (activity.isFinishing || activity.isDestroyed) return@post
                    if (isNewer) {
                        val msg = buildString {
                            append(if (isEn) "New version available: v" else "Nueva versión disponible: v")
                            append(remoteName)
                            if (sizeLabel.isNotEmpty()) {
                                append(" (")
                                append(sizeLabel)
                                append(")")
                            }
                            append(
                                if (isEn) {
                                    "\nInstalled: v"
                                } else {
                                    "\nInstalada: v"
                                },
                            )
                            append(installedName)
                            if (changelog.isNotEmpty()) {
                                append("\n\n")
                                append(changelog)
                            }
                        }
                        AlertDialog.Builder(activity)
                            .setTitle(
                                if (isEn) {
                                    "CalculatorBlack991 Update"
                                } else {
                                    "Actualización de CalculatorBlack991"
                                },
                            )
                            .setMessage(msg)
                            .setNegativeButton(if (isEn) "Later" else "Después", null)
                            .setPositiveButton(
                                if (isEn) "Download & Install" else "Descargar e instalar",
                            ) {
                                // Passes the values parsed in this check, plus the same user
                                // agent, to the download.
                                _, _ -> downloadAndInstall(
                                    activity,
                                    apkUrl,
                                    expectedSha256,
                                    remoteName,
                                    ua,
                                    isEn,
                                )
                            }
                            .show()
                    } else if (!silent) {
                        AlertDialog.Builder(activity)
                            .setTitle(if (isEn) "Up to date" else "Actualizado")
                            .setMessage(
                                if (isEn) {
                                    "CalculatorBlack991 v$installedName ($installedVer) is the latest release."
                                } else {
                                    "Ya tienes la versión más reciente: CalculatorBlack991 v$installedName ($installedVer)."
                                },
                            )
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                if (!silent) {
                    handler.post {
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            Toast.makeText(
                                activity,
                                if (isEn) {
                                    "Update check failed: ${e.message ?: "network"}"
                                } else {
                                    "Error al verificar: ${e.message ?: "network"}"
                                },
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }
            } finally {
                // Cleared on every path, so the next check can start.
                isChecking.set(false)
            }
        }.start()
    }

    /**
     * Shows a non-cancelable progress dialog, then downloads on a worker thread. Only a file that
     * passes both the header check and the digest check reaches the installer or the pending slot.
     */
    private fun downloadAndInstall(
        activity: Activity,
        apkUrl: String,
        expectedSha256: String,
        remoteName: String,
        ua: String,
        isEn: Boolean,
    ) {
        // A second tap while a download runs is ignored.
        if (!isDownloading.compareAndSet(false, true)) return
        // Cancel flag: the dialog's Cancel button sets it on the main thread, and the download
        // loop polls it before every read.
        val cancelled = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        // 20 dp converted to pixels, e.g. density 2.75 gives 55 px; the bottom padding is half
        // that.
        val pad = (activity.resources.displayMetrics.density * 20).toInt()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad / 2)
        }
        val progressText = TextView(activity).apply {
            text = if (isEn) "Downloading v$remoteName..." else "Descargando v$remoteName..."
        }
        val progressBar = ProgressBar(
            activity,
            null,
            android.R.attr.progressBarStyleHorizontal,
        ).apply { max = 100 }
        content.addView(progressText)
        content.addView(progressBar)

        // Back and outside taps cannot dismiss it, so Cancel is the only way to close it before
        // the download finishes.
        val progressDialog = AlertDialog.Builder(activity)
            .setTitle("CalculatorBlack991")
            .setView(content)
            .setCancelable(false)
            .setNegativeButton(if (isEn) "Cancel" else "Cancelar") { _, _ ->
                cancelled.set(true)
            }
            .create()
        progressDialog.show()

        Thread {
            try {
                // Fixed names inside the app cache directory, so each download replaces the
                // previous one.
                val updatesDir = File(activity.cacheDir, "updates").apply { mkdirs() }
                val outFile = File(updatesDir, "calculatorblack991-update.apk")
                // Bytes go to this temp name first and reach outFile only after verification.
                val tmpFile = File(updatesDir, ".calc-update.tmp")
                var conn: HttpURLConnection? = null
                try {
                    // Checks the URL from the JSON before connecting; openDrarivanConnection repeats
                    // the check on every redirect hop.
                    if (!apkUrl.startsWith(endpoint(ALLOWED_ORIGIN))) throw IOException("Blocked origin")
                    conn = openDrarivanConnection(apkUrl, ua, 15000, 30000)
                    val sha = MessageDigest.getInstance("SHA-256")
                    val code = conn.responseCode
                    if (code !in 200..299) throw IOException("HTTP ${conn.responseCode}")
                    // This is -1 when the server sends no length, and progress updates then stop.
                    val total = conn.contentLengthLong
                    var downloaded = 0L
                    var looksLikeApk = false
                    conn.inputStream.buffered(32 * 1024).use { input ->
                        FileOutputStream(tmpFile).use { output ->
                            val buf = ByteArray(16 * 1024)
                            while (true) {
                                // Cancellation is signalled by this message, which the catch block
                                // recognises and does not report.
                                if (cancelled.get()) throw IOException("CANCELLED")
                                val n = input.read(buf)
                                // read returns -1 at end of stream; 0 is also treated as the end.
                                if (n <= 0) break
                                // Only the first chunk is inspected; if that read returns fewer
                                // than 4 bytes, looksLikeApk stays false and the download is
                                // rejected.
                                if (downloaded == 0L && n >= 4) {
                                    looksLikeApk = buf[0] == 0x50.toByte() &&
                                        buf[1] == 0x4B.toByte() &&
                                        buf[2] == 0x03.toByte() &&
                                        buf[3] == 0x04.toByte()
                                }
                                output.write(buf, 0, n)
                                // The digest covers exactly the bytes written, so the file never
                                // needs a second pass.
                                sha.update(buf, 0, n)
                                downloaded += n
                                if (total > 0) {
                                    // E.g. 3,000,000 of 12,000,000 bytes gives 25 and the label
                                    // "25% (3.00 MB / 12.00 MB)", using decimal megabytes. The
                                    // values are computed here so each posted update shows one
                                    // consistent snapshot.
                                    val p = ((downloaded * 100) / total).toInt().coerceIn(0, 100)
                                    val currentMb = downloaded / 1_000_000.0
                                    val totalMb = total / 1_000_000.0
                                    val currentStr = "%.2f".format(Locale.US, currentMb)
                                    val totalStr = "%.2f".format(Locale.US, totalMb)
                                    // Posts one UI update per chunk read, at most one per 16 KB.
                                    handler.post {
                                        progressBar.progress = p
                                        progressText.text = "$p% ($currentStr MB / $totalStr MB)"
                                    }
                                }
                            }
                            output.flush()
                        }
                    }
                    if (!looksLikeApk) {
                        tmpFile.delete()
                        throw IOException("Invalid APK header")
                    }

                    // Each byte becomes two lowercase hex digits, giving 64 characters for
                    // SHA-256.
                    val actualSha256 = sha.digest().joinToString("") { "%02x".format(it) }
                    // An expected hash that is absent or not 64 characters rejects the file, even
                    // when its bytes are intact.
                    if (expectedSha256.length != 64 || actualSha256 != expectedSha256) {
                        tmpFile.delete()
                        throw IOException("SHA-256 mismatch")
                    }

                    if (outFile.exists()) outFile.delete()
                    // If renameTo returns false, the file is copied over and the temp file removed
                    // instead.
                    if (!tmpFile.renameTo(outFile)) {
                        tmpFile.copyTo(outFile, overwrite = true)
                        tmpFile.delete()
                    }

                    handler.post {
                        runCatching { progressDialog.dismiss() }
                        if (activity.isFinishing || activity.isDestroyed) return@post
                        // Without permission, the file is parked and the per-app unknown-sources
                        // settings screen opens; resumePendingInstall finishes once the user
                        // returns.
                        if (!activity.packageManager.canRequestPackageInstalls()) {
                            pendingInstallApk = outFile
                            activity.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${activity.packageName}"),
                                ),
                            )
                            Toast.makeText(
                                activity,
                                if (isEn) {
                                    "Allow installs from CalculatorBlack991, then return."
                                } else {
                                    "Permite instalar desde CalculatorBlack991 y vuelve atrás."
                                },
                                Toast.LENGTH_LONG,
                            ).show()
                        } else {
                            launchPackageInstaller(activity, outFile)
                        }
                    }
                } catch (e: Exception) {
                    // Removes any partial temp file on every failure, including cancellation; an
                    // outFile from an earlier download is left alone.
                    tmpFile.delete()
                    // Nothing is shown on cancel, because the Cancel button already closed the
                    // dialog.
                    if (e.message == "CANCELLED") {
                        // silent
                    } else {
                        handler.post {
                            runCatching { progressDialog.dismiss() }
                            Toast.makeText(
                                activity,
                                if (isEn) {
                                    "Download error: ${e.message ?: "error"}"
                                } else {
                                    "Error de descarga: ${e.message ?: "error"}"
                                },
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                } finally {
                    // conn is still null when the origin check threw before connecting.
                    conn?.disconnect()
                }
            } finally {
                // The outer finally clears the flag even if creating the cache directory or the
                // file paths throws.
                isDownloading.set(false)
            }
        }.start()
    }

    /**
     * Exposes the APK as a CalcFileProvider content URI rather than a file path. It tries
     * ACTION_VIEW with the package-archive MIME type first and falls back to
     * ACTION_INSTALL_PACKAGE when no activity handles that.
     */
    private fun launchPackageInstaller(activity: Activity, apkFile: File) {
        val uri = CalcFileProvider.getUriForFile(activity, apkFile)
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The URI is also set as clipData so the read-grant flag covers it there as well.
            clipData = android.content.ClipData.newRawUri(apkFile.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Grants read access explicitly to every resolving package, in addition to the intent
        // flag.
        grantToHandlers(activity, view, uri)
        try {
            activity.startActivity(view)
        } catch (_: ActivityNotFoundException) {
            val installer = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                data = uri
                clipData = android.content.ClipData.newRawUri(apkFile.name, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            grantToHandlers(activity, installer, uri)
            activity.startActivity(installer)
        }
    }

    /**
     * API 33 and above require the ResolveInfoFlags overload. Each grant is wrapped in runCatching
     * so one failing package does not stop the others.
     */
    private fun grantToHandlers(activity: Activity, intent: Intent, uri: Uri) {
        val handlers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            activity.packageManager.queryIntentActivities(intent, 0)
        }
        for (info in handlers) {
            val pkg = info.activityInfo?.packageName ?: continue
            runCatching {
                activity.grantUriPermission(
                    pkg,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
        }
    }

    /**
     * Opens a connection, following redirects manually and refusing any URL
     * outside [ALLOWED_ORIGIN].
     */
    private fun openDrarivanConnection(
        startUrl: String,
        ua: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): HttpURLConnection {
        var url = startUrl
        // The prefix is checked before every connect, the first included, so no request is ever
        // sent to a redirect target outside the prefix.
        repeat(MAX_REDIRECTS) {
            if (!url.startsWith(endpoint(ALLOWED_ORIGIN))) {
                throw IOException("Refused non-Example URL")
            }
            val conn = URL(url).openConnection() as HttpURLConnection
            // Automatic redirects are off so every hop passes through the prefix check above.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.setRequestProperty("User-Agent", ua)
            conn.setRequestProperty("Accept", "application/json,application/octet-stream,*/*")
            // Reading responseCode sends the request; a non-redirect connection is returned still
            // open, and the caller reads and disconnects it.
            when (conn.responseCode) {
                301, 302, 303, 307, 308 -> {
                    val loc = conn.getHeaderField("Location") ?: throw IOException("No Location")
                    conn.disconnect()
                    // A relative Location is resolved against the current URL, e.g. "/v2/app.apk"
                    // keeps the current scheme and host.
                    url = URL(URL(url), loc).toString()
                }
                else -> return conn
            }
        }
        // Reached only when every attempt answered with a redirect.
        throw IOException("Too many redirects")
    }

    /**
     * Splits on dots and keeps only the digits of each part, so a part with no digits counts as 0.
     * "1.10.0-beta" against "1.9" gives [1,10,0] against [1,9], and 10 > 9 returns positive.
     */
    private fun compareSemver(remote: String, installed: String): Int {
        val r = remote.split('.').map { it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 }
        val i = installed.split('.').map { it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 }
        // The shorter list is padded with zeros through getOrElse, so "1.2" and "1.2.0" compare
        // equal.
        val max = maxOf(r.size, i.size)
        for (x in 0 until max) {
            val rv = r.getOrElse(x) { 0 }
            val iv = i.getOrElse(x) { 0 }
            if (rv != iv) return rv.compareTo(iv)
        }
        return 0
    }
}
