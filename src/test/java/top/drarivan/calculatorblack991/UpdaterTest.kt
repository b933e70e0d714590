/*
 * Runs MainActivity against a local UpdateServer, whose base URL reaches the app through the
 * calc991.server system property set before any test. Each test sets the version and digest the
 * server will announce, then builds an activity so its start-up check reads them. await pumps the
 * main looper until a dialog, toast, intent or stored preference appears. One server is shared by
 * all tests, and startWithRelease resets all three announced fields each time.
 */
package top.drarivan.calculatorblack991

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import java.nio.file.Path
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import top.drarivan.calculatorblack991.ads.CalcPresence
import updateserver.UpdateServer

/** Update check, download and heartbeat from the app's start, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    companion object {
        /**
         * Served as the download, and compared byte for byte with what the app's provider hands
         * out.
         */
        private val apk = Path.of("target/classes/calcblack991-res.apk")
        private lateinit var server: UpdateServer

        @BeforeClass @JvmStatic fun startServer() {
            // Port 0 lets the system choose a free port, and baseUrl reports the one chosen.
            server = UpdateServer(0, apk, 1, "1.0")
            System.setProperty("calc991.server", server.baseUrl())
        }

        @AfterClass @JvmStatic fun stopServer() {
            System.clearProperty("calc991.server")
            server.stop()
        }
    }

    /**
     * Tries up to 400 times, 25 ms apart, idling the main looper each round so callbacks posted
     * from background work can run. It returns the first non-null value, or fails with "timed
     * out".
     */
    private fun <T> await(get: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(25)
        }
        error("timed out")
    }

    /**
     * sha defaults to null, so an override from an earlier test does not carry over.
     */
    private fun startWithRelease(code: Int, name: String, sha: String? = null) = run {
        server.versionCode = code; server.versionName = name; server.sha256Override = sha
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The start check's dialog: offers the update, and Download & Install is pressed. */
    private fun acceptOffer(): String {
        val offer = await { ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? }
        val msg = shadowOf(offer).message.toString()
        // The positive button starts the download.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return msg
    }

    @Test fun newerReleaseIsVerifiedAndHandedToTheInstallerThroughTheProvider() {
        val controller = startWithRelease(2, "2.0")
        val act = controller.get()
        assertTrue(acceptOffer().startsWith("New version available: v2.0"))
        // Without the install permission, the app must first open the unknown-sources settings
        // screen.
        val permission = await { shadowOf(act).nextStartedActivity }
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        shadowOf(act.packageManager).setCanRequestPackageInstalls(true)
        // Once the permission is granted, pause and resume are expected to go on to the install
        // intent.
        controller.pause().resume()
        val install: Intent = shadowOf(act).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("top.drarivan.calculatorblack991.fileprovider", install.data!!.authority)
        val served = act.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        // The bytes read through the FileProvider URI must equal the APK file exactly.
        assertTrue(served.contentEquals(apk.toFile().readBytes()))
    }

    @Test fun wrongDigestIsRefused() {
        // The override replaces the computed digest in latest.json, so the downloaded file fails
        // the check and no activity may start.
        val act = startWithRelease(3, "3.0", "0".repeat(64)).get()
        acceptOffer()
        assertEquals("Download error: SHA-256 mismatch", await { ShadowToast.getTextOfLatestToast() })
        assertEquals(null, shadowOf(act).nextStartedActivity)
    }

    @Test fun sameVersionFromTheSettingsRowSaysUpToDate() {
        // Announces code 1, the same as the server's starting value.
        val act = startWithRelease(1, "1.0").get()
        act.showSettings()
        tapText("App", act.window.decorView)
        tapText("Check for OTA update", act.window.decorView)
        val dialog = await { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { shadowOf(it).title == "Up to date" } }
        assertTrue(shadowOf(dialog).message.startsWith("CalculatorBlack991 v1.0 (1)"))
    }

    @Test fun heartbeatArrivesOnceIn12Hours() {
        val act = startWithRelease(1, "1.0").get()
        val prefs = act.getSharedPreferences("calc991_hb", Context.MODE_PRIVATE)
        val id = prefs.getString("install_id", null)!!
        // The first heartbeat is awaited through last_ping_ms.
        await { prefs.getLong("last_ping_ms", 0L).takeIf { it > 0 } }
        CalcPresence.notifyActive(act)
        Thread.sleep(300)
        // notifyActive right after the first ping must not post again. The 300 ms sleep gives a
        // second post time to arrive if one were sent.
        assertEquals(1, server.heartbeats.count { it.contains(id) })
    }
}
