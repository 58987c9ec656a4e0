/*
 * Starts MainActivity under Robolectric with the "updates" extra pointed at a local release host,
 * then drives it with key events and reads the JSON the screen shows.
 */
package dev.brivavan.tsundoku.tv

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ReleaseHost

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun started(base: String): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("updates", base)).setup().get()

    /** Waits for the screen to show [phase], and returns what it shows. */
    private fun MainActivity.shows(phase: String): JSONObject {
        // The content view's only child is the TextView that onCreate set.
        val screen = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        var json = JSONObject()
        // Up to 501 rounds of 10 ms: each idles the main looper so posted state reaches the
        // screen, and the updater's own thread keeps working during the sleep.
        for (i in 0..500) {
            shadowOf(Looper.getMainLooper()).idle()
            json = JSONObject(screen.text.toString())
            if (json.getString("phase") == phase) break
            Thread.sleep(10)
        }
        // If the phase never came, this fails and shows the last phase seen.
        assertEquals(phase, json.getString("phase"))
        return json
    }

    @Test fun startShowsTheCheckedReleaseAndOkDownloadsIt() {
        val host = ReleaseHost()
        host.stage(File.createTempFile("app", ".apk").apply { writeText("apk") }, "2026.12.1")
        // With installs from unknown sources off, OK on an available release should stop at the
        // permission phase.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(false)
        val activity = started(host.url)
        assertEquals("2026.12.1", activity.shows("available").getString("version"))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        activity.shows("permission")
        host.close()
    }

    @Test fun backTwiceLeaves() {
        val activity = started("http://localhost:1")
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        activity.dispatchKeyEvent(back)
        assertEquals("Press back again to leave", ShadowToast.getTextOfLatestToast())
        // Idling for 3 s moves the clock past the 2000 ms window, so the next press only shows the
        // toast again; the press after that is within the window and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        activity.dispatchKeyEvent(back)
        assertFalse(activity.isFinishing)
        activity.dispatchKeyEvent(back)
        assertTrue(activity.isFinishing)
    }
}
