/*
 * The start example: plays the TV, its user and the system around the app on Robolectric (the
 * host). It stages a release on the stand-in release host, starts MainActivity pointed at it
 * through the "updates" extra, then plays the keys and prints the screen as it changes. Keys: ok,
 * back (the remote's), allow (the user turns on "install unknown apps" and comes back), aborted,
 * failed (the system installer's answers). See the README for the command.
 */
package stubs

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import dev.brivavan.tsundoku.tv.MainActivity
import dev.brivavan.tsundoku.tv.Updater
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private var shown = ""

    @Test fun run() = ReleaseHost().use { host ->
        val file = System.getProperty("release.file").orEmpty()
        if (file.isNotEmpty()) host.stage(File(file), System.getProperty("release.version", "2026.12.1"))
        val tv = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("updates", host.url)).setup()
        val screen = tv.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        settle(screen)
        if (file.isEmpty()) return@use
        for (key in System.getProperty("keys", "").split(',')) {
            println("[$key]")
            when (key) {
                "ok" -> tv.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
                "back" -> tv.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                "allow" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(true).also { tv.pause().resume() }
                "aborted" -> answer(PackageInstaller.STATUS_FAILURE_ABORTED)
                "failed" -> answer(PackageInstaller.STATUS_FAILURE)
            }
            settle(screen)
            ShadowToast.getLatestToast()?.let { println("toast: ${ShadowToast.getTextOfLatestToast()}"); ShadowToast.reset() }
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("opened: ${it.action}") }
            if (tv.get().isFinishing) println("finished")
        }
    }

    /** Runs the app until it rests, printing each screen whose phase is new, and the last one. */
    private fun settle(screen: TextView) {
        val looper = shadowOf(Looper.getMainLooper())
        val before = shown
        var rest = 0
        while (rest < 20 || Updater.current!!.state.phase.let {
                it == Updater.Phase.CHECKING || it == Updater.Phase.DOWNLOADING }) {
            if (looper.isIdle) { Thread.sleep(10); rest++ } else { looper.runOneTask(); rest = 0 }
            if (phase(screen.text) != phase(shown)) shown = screen.text.toString().also { println(it) }
        }
        if (shown == before || shown != screen.text.toString()) shown = screen.text.toString().also { println(it) }
    }

    private fun phase(screen: CharSequence) = if (screen.isEmpty()) "" else JSONObject(screen.toString()).getString("phase")

    /** The system installer's answer to the app's last session. */
    private fun answer(status: Int) {
        InstallerSession.last(app).answer!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "refused by the stand-in installer"), null, null)
    }
}
