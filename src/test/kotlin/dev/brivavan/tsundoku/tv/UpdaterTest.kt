/*
 * Drives Updater directly against a local release host, with the test's own single-thread executor
 * as its io thread so settled() can wait for it. Each test stages a signed release of a 3000-byte
 * file and runs check, download, install or resumed. It then asserts the resulting phase, error
 * text, staged file or installer session. Installer answers go through the status receiver that
 * InstallerSession kept at commit.
 */
package dev.brivavan.tsundoku.tv

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.InstallerSession
import stubs.ReleaseHost

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = ReleaseHost()
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Bytes 0..2999 wrap into a repeating byte pattern, so a file of 3000 zero bytes has the same
     * size but a different SHA-256.
     */
    private val apk = File.createTempFile("app", ".apk").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
    private val staged = File(app.cacheDir, "updates/tsundoku-2026.12.1.apk")

    @After fun close() { host.close(); io.shutdown() }

    /**
     * Each updater is published as Updater.current, as MainActivity does; its state callback is
     * empty because the tests read state directly.
     */
    private fun updater(running: String = "2026.11.21", base: String = host.url) =
        Updater(app, Form.TV, running, base, io) {}.also { Updater.current = it }

    /** Lets the io thread (a step and the one it queues) and the main looper run out. */
    private fun Updater.settled(): Updater.Phase {
        // The io thread runs tasks in order, so each empty task waits for all tasks before it; a
        // second round also waits for a step that the running one queued.
        repeat(2) { io.submit {}.get() }
        shadowOf(Looper.getMainLooper()).idle()
        return state.phase
    }

    private fun checked(base: String = host.url) = updater(base = base).apply { check(); settled() }

    /** The system installer's answer, as the system sends it. */
    private fun answer(status: Int, extras: Intent = Intent()) {
        InstallerSession.last(app).answer!!.sendIntent(app, 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun launchedChecksOnceADay() {
        host.stage(apk, "2026.12.1")
        val first = updater().apply { launched() }
        assertEquals(Updater.Phase.AVAILABLE, first.settled())
        val checkedAt = first.state.checkedAt
        // The day's check is kept across a restart; a day later, or a clock gone back, it is due.
        val second = updater().apply { launched(checkedAt + 1000) }
        assertEquals(Updater.Phase.IDLE, second.settled())
        second.launched(checkedAt - 1)
        assertEquals(Updater.Phase.AVAILABLE, second.settled())
        assertEquals(Updater.Phase.IDLE, updater("dev").apply { launched(checkedAt + Updater.Plan.DAY) }.settled())
    }

    @Test fun checkRefusesWhatTheHostCantProve() {
        // Nothing is staged yet, so the host answers 404 for latest.json.
        assertEquals("THE RELEASE HOST DIDN'T ANSWER", checked().state.error)
        host.stage(apk, "2026.12.1")
        val latest = File(host.dir, "latest.json")
        // Editing the signed release text keeps the old signature, which no longer verifies.
        latest.writeText(latest.readText().replace("2026.12.1", "2026.12.2"))
        assertEquals("THE RELEASE ISN'T SIGNED BY TSUNDOKU'S KEY", checked().state.error)
        // With no signature field, ReleaseCheck.open returns Refused and the phase is ERROR.
        latest.writeText("{\"release\": \"{}\"}")
        assertEquals(Updater.Phase.ERROR, checked().state.phase)
    }

    @Test fun checkOffersOnlyANewerReleaseForThisForm() {
        host.stage(apk, "2026.11.9")
        // The staged release's third part, 9, is below the running 21 when the parts compare as
        // numbers.
        assertEquals(Updater.Phase.CURRENT, checked().state.phase)
        host.stage(apk, "2026.12.1", form = "phone")
        // A release with only a phone file opens with a null apk for the TV form.
        assertNull(checked().state.release!!.apk)
        // A staged file of the signed size is ready; files of other releases are dropped.
        host.stage(apk, "2026.12.1")
        val stale = File(staged.parentFile, "tsundoku-2026.11.30.apk").apply { parentFile!!.mkdirs(); writeText("old") }
        apk.copyTo(staged)
        assertEquals(Updater.Phase.READY, checked().state.phase)
        assertFalse(stale.exists())
    }

    @Test fun downloadDiscardsAFileThatIsNotTheSignedOne() {
        host.stage(apk, "2026.12.1")
        // This file has the signed size of 3000 bytes but is all zeros, so only the hash check
        // fails.
        File(host.dir, "2026.12.1/app-2026.12.1.apk").writeBytes(ByteArray(3000))
        val updater = checked().apply { download() }
        assertEquals(Updater.Phase.ERROR, updater.settled())
        assertEquals("THE DOWNLOAD ISN'T THE SIGNED FILE · NOTHING WAS INSTALLED", updater.state.error)
        assertEquals(listOf<String>(), staged.parentFile!!.list()!!.toList())
    }

    @Test fun downloadAsksForThePermissionThenInstalls() {
        host.stage(apk, "2026.12.1")
        // Robolectric keeps the permission switch across tests.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // The trailing slash is trimmed when the file URL is built, so the download still finds
        // the file.
        val updater = checked(host.url + "/").apply { download() }
        assertEquals(Updater.Phase.PERMISSION, updater.settled())
        assertArrayEquals(apk.readBytes(), staged.readBytes())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // Coming back with the switch still off keeps the updater waiting for permission.
        updater.resumed()
        assertEquals(Updater.Phase.PERMISSION, updater.settled())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        updater.resumed()
        assertEquals(Updater.Phase.INSTALLING, updater.settled())
        assertArrayEquals(apk.readBytes(), InstallerSession.last(app).bytes.toByteArray())
        // A copy that fails (the staged file goes while the io thread is busy) abandons its session.
        val busy = CountDownLatch(1).also { io.execute(it::await) }
        updater.install()
        staged.delete(); busy.countDown()
        assertEquals(Updater.Phase.ERROR, updater.settled())
        // Only the first install's session is left, so the session of the failed copy was
        // abandoned.
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test fun answerFromTheInstaller() {
        host.stage(apk, "2026.12.1")
        // With the permission on, download goes straight on to install, and the session holds a
        // status receiver to answer through.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val updater = checked().apply { download(); settled() }
        answer(PackageInstaller.STATUS_SUCCESS)
        assertEquals(Updater.Phase.INSTALLING, updater.state.phase)
        answer(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals(Updater.Phase.READY, updater.state.phase)
        val prompt = Intent("android.content.pm.action.CONFIRM_INSTALL")
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent().putExtra(Intent.EXTRA_INTENT, prompt))
        assertEquals(prompt.action, shadowOf(app).nextStartedActivity.action)
        answer(PackageInstaller.STATUS_FAILURE_STORAGE, Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "No space"))
        assertEquals("ANDROID REFUSED THE UPDATE · NO SPACE", updater.state.error)
    }
}
