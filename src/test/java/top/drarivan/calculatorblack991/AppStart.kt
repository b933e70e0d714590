package top.drarivan.calculatorblack991

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import top.drarivan.calculatorblack991.domain.model.CalcMode

/**
 * Starts the app under Robolectric, its host here: the launcher entry of the manifest, the keys of
 * -Dkeys pressed in turn, the -Dscene launch extra, the CalcMode of -Dmode opened; prints what the
 * display and a dialog show and writes a screenshot to target/screen.png. Run by the README's start
 * command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        val ctx = RuntimeEnvironment.getApplication()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        System.getProperty("scene")?.let { launch.putExtra("scene", it) }
        val act = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        System.getProperty("keys", "").split(' ').filter { it.isNotEmpty() }.forEach { act.onKey(it) }
        System.getProperty("mode")?.let { act.openMode(CalcMode.valueOf(it)) }
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) } // the start's update check
        val d = act.display
        println("started ${launch.component!!.className}")
        println("display: ${d.expression} = ${d.resultText}${d.exactBadge?.let { "  ($it)" } ?: ""}")
        d.historyEntries.forEach { println("history: ${it.expression} = ${it.result}") }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { println("dialog: ${shadowOf(it).title}: ${shadowOf(it).message}") }
        println("screen:\n" + views(act.window.decorView).filterIsInstance<TextView>().joinToString(" | ") { it.text })
        val root = act.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
