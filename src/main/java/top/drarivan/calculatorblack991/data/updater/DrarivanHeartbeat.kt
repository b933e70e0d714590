/*
 * Sends at most one ping per 12 hours per installation, posting the app name, package, version, a
 * persistent random install ID and SDK level as JSON. The throttle check and install ID creation
 * run on the caller's thread against private shared preferences. The network request runs on a new
 * background thread. The last-ping time is stored only after a 2xx response, so a failed attempt
 * is retried on the next call.
 */
package top.drarivan.calculatorblack991.data.updater

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

object DrarivanHeartbeat {
    private const val ENDPOINT = "https://heartbeat-service.example/api/v1/heartbeat"
    private const val PREF_FILE = "calc991_hb"
    /** Al menos 12 h entre pings por instalación. */
    private const val MIN_INTERVAL_MS = 12 * 60 * 60 * 1000L

    fun pingAsync(context: Context) {
        val now = System.currentTimeMillis()
        val appCtx = context.applicationContext
        val sp = appCtx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        // A missing timestamp reads as 0, so the first call goes through. A ping stored at 10:00
        // blocks calls until 22:00.
        if (now - sp.getLong("last_ping_ms", 0L) < MIN_INTERVAL_MS) return

        // The ID is created once and saved with apply(), so later calls reuse the same value.
        val installId = sp.getString("install_id", null) ?: UUID.randomUUID().toString().also {
            sp.edit().putString("install_id", it).apply()
        }

        Thread {
            // Any failure here is swallowed silently, including package lookup, connection and
            // write errors, and last_ping_ms stays unchanged.
            runCatching {
                val pi =
                    appCtx.packageManager.getPackageInfo(appCtx.packageName, 0)
                val code =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        pi.longVersionCode.toInt()
                    } else {
                        @Suppress("DEPRECATION")
                        pi.versionCode
                    }
                // When versionName is null, a label is built from the code, so version code 42
                // gives "0.0.42".
                val label = pi.versionName ?: "0.0.$code"
                val json =
                    JSONObject()
                        .put("app", "calculatorblack991")
                        .put("package", appCtx.packageName)
                        .put("versionCode", code)
                        .put("versionName", label)
                        .put("installId", installId)
                        .put("sdk", Build.VERSION.SDK_INT)
                val body = json.toString().toByteArray(Charsets.UTF_8)
                val conn =
                    (URL(DrarivanAppUpdater.endpoint(ENDPOINT)).openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 8000
                        readTimeout = 8000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        setRequestProperty(
                            "User-Agent",
                            "CalculatorBlack991/$label (Android ${Build.VERSION.RELEASE})",
                        )
                    }
                try {
                    conn.outputStream.use { it.write(body) }
                    // Only a 2xx status counts as success.
                    val ok = conn.responseCode in 200..299
                    if (ok) {
                        sp.edit().putLong("last_ping_ms", System.currentTimeMillis()).apply()
                    }
                } finally {
                    // Runs even when the write or the status read throws.
                    conn.disconnect()
                }
            }
        }.start()
    }
}
