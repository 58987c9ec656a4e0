/*
 * Shows the updater's state as JSON on one TextView and turns remote keys into updater calls. The
 * updater runs its work on a single-thread executor. Its state callback posts to the main looper,
 * so the TextView is only ever set there.
 */
package dev.brivavan.tsundoku.tv

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors

/** The launcher's activity: shows the updater's state and sends it the OK key. */
class MainActivity : Activity() {
    private lateinit var updater: Updater
    private var backAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = TextView(this)
        setContentView(screen)
        val main = Handler(Looper.getMainLooper())
        // first throws if BuildConfig.FORM matches no Form id; the "updates" extra, when given,
        // replaces the build's update URL.
        updater = Updater(
            applicationContext,
            Form.entries.first { it.id == BuildConfig.FORM },
            BuildConfig.VERSION_NAME,
            intent.getStringExtra("updates") ?: BuildConfig.UPDATES_URL,
            Executors.newSingleThreadExecutor(),
        ) { state -> main.post { screen.text = state.toJson() } }
        Updater.current = updater
        screen.text = updater.state.toJson()
        updater.launched()
    }

    override fun onResume() {
        super.onResume()
        updater.resumed()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
            when (updater.state.phase) {
                // A release that is available or ready is downloaded; in any other phase OK starts
                // a check.
                Updater.Phase.AVAILABLE, Updater.Phase.READY -> updater.download()
                else -> updater.check()
            }
            true
        }
        KeyEvent.KEYCODE_BACK -> {
            val now = SystemClock.uptimeMillis()
            // backAt is set after every press, so a late second press only restarts the window:
            // presses at 0 s and 3 s each show the toast, and a third at 3.5 s finishes.
            if (backAt > 0 && now - backAt < BACK_AGAIN) finish()
            else Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show()
            backAt = now
            true
        }
        else -> super.onKeyDown(keyCode, event)
    }

    private companion object {
        /** How soon the second press of back must come to leave. */
        const val BACK_AGAIN = 2000L
    }
}
