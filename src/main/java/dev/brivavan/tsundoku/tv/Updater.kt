package dev.brivavan.tsundoku.tv

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.content.pm.PackageInstaller
import android.content.pm.PackageInstaller.SessionParams
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import org.json.JSONObject

/**
 * Owns the path from the release host to a running install: find out,
 * download, check, hand to the system installer. Progress is published
 * as a [State].
 */
class Updater(
    private val context: Context,
    private val form: Form,
    private val running: String,
    private val base: String,
    private val io: ExecutorService,
    private val post: (State) -> Unit,
) {
    data class State(
        val running: String,
        val phase: Phase = Phase.IDLE,
        /** The latest release the host offered, once a check has succeeded. */
        val release: ReleaseCheck.Release? = null,
        val got: Long = 0,
        val checkedAt: Long = 0,
        val error: String = "",
    ) {
        /** No HTTP, safe on the UI thread. */
        fun toJson(): String = JSONObject()
            .put("running", running)
            .put("phase", phase.id)
            .put("checkedAt", checkedAt)
            .also { obj ->
                release?.let {
                    obj.put("version", it.version).put("date", it.date).put("notes", it.notes)
                    it.apk?.let { apk -> obj.put("size", apk.size) }
                }
                // The byte count is sent only while downloading.
                if (phase == Phase.DOWNLOADING) obj.put("got", got)
                if (error.isNotEmpty()) obj.put("error", error)
            }
            .toString()
    }

    enum class Phase(val id: String) {
        IDLE("idle"), CHECKING("checking"), CURRENT("current"), AVAILABLE("available"),
        DOWNLOADING("downloading"), READY("ready"), PERMISSION("permission"),
        INSTALLING("installing"), ERROR("error"),
    }

    /**
     * Reading the last check time from preferences keeps the once-a-day limit across restarts.
     */
    @Volatile var state = State(running, checkedAt = prefs().getLong(KEY_CHECKED, 0))
        private set

    private fun prefs() = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
    private fun dir(): File = File(context.cacheDir, "updates").apply { mkdirs() }

    /**
     * post is called from io threads as well as the caller's thread.
     */
    private fun set(next: State) { state = next; post(next) }

    /**
     * "Is there an update?" — at most once a day. A running version that
     * doesn't parse is never checked.
     */
    fun launched(now: Long = System.currentTimeMillis()) {
        if (Versions.parts(running) == null || !Plan.due(state.checkedAt, now)) return
        check()
    }

    /** Ask the release host for its latest signed release. */
    fun check() {
        // A check is refused while a check, download or install is in flight, so two workers never
        // race on the same files.
        if (state.phase == Phase.CHECKING || state.phase == Phase.DOWNLOADING
            || state.phase == Phase.INSTALLING
        ) return
        set(state.copy(phase = Phase.CHECKING, error = ""))
        io.execute {
            val checkedAt = System.currentTimeMillis()
            val json = try {
                fetchText("${base.trimEnd('/')}/latest.json")
            } catch (e: Exception) {
                set(state.copy(phase = Phase.ERROR,
                    error = "THE RELEASE HOST DIDN'T ANSWER"))
                return@execute
            }
            // The check time is saved only once the host answered, so a failed fetch doesn't use
            // up the day's check.
            prefs().edit().putLong(KEY_CHECKED, checkedAt).apply()
            val release = when (val opened = ReleaseCheck.open(json, form)) {
                is ReleaseCheck.Opened.Refused -> {
                    // The host answered with something that doesn't verify:
                    // a defect to see, not a release to follow.
                    set(state.copy(phase = Phase.ERROR, checkedAt = checkedAt,
                        error = "THE RELEASE ISN'T SIGNED BY TSUNDOKU'S KEY"))
                    return@execute
                }
                is ReleaseCheck.Opened.Ok -> opened.release
            }
            // Keep a staged file only for this release; drop everything else.
            dir().listFiles()?.filter { it.name != Plan.cacheName(release) }
                ?.forEach { it.delete() }
            // A cached file of the signed size counts as already downloaded.
            val cached = File(dir(), Plan.cacheName(release))
            // A missing file has length 0, so only a file of exactly the signed size counts as
            // ready. Its hash is not recomputed here.
            val ready = release.apk != null && cached.length() == release.apk.size
            set(state.copy(
                phase = when {
                    !Plan.offer(release, running) -> Phase.CURRENT
                    ready -> Phase.READY
                    else -> Phase.AVAILABLE
                },
                release = release,
                checkedAt = checkedAt,
            ))
        }
    }

    /** Fetch the APK, prove it is the signed release, then install it. */
    fun download() {
        val release = state.release ?: return
        val apk = release.apk ?: return
        // A file already on disk goes straight to the installer.
        if (state.phase == Phase.READY) { install(); return }
        // Downloads start only from AVAILABLE or ERROR, which keeps repeated presses from starting
        // a second download.
        if (state.phase != Phase.AVAILABLE && state.phase != Phase.ERROR) return
        set(state.copy(phase = Phase.DOWNLOADING, got = 0, error = ""))
        io.execute {
            val target = File(dir(), Plan.cacheName(release))
            val part = File(dir(), Plan.cacheName(release) + ".part")
            try {
                val digestOf = MessageDigest.getInstance("SHA-256")
                var got = 0L
                open(ReleaseCheck.fileUrl(base, release.version, apk)).inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        var reported = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            digestOf.update(buffer, 0, read)
                            got += read
                            // Progress is published about every 1% of the signed size, plus once
                            // at the exact end. For example, 50,000,000 bytes report every
                            // 500,000. Below 100 bytes the step is 0, so every read reports.
                            if (got - reported >= apk.size / 100 || got == apk.size) {
                                reported = got
                                set(state.copy(got = got))
                            }
                            // A host serving more than it signed is not
                            // one worth reading to the end.
                            if (got > apk.size) break
                        }
                    }
                }
                // This gives two lowercase hex digits per byte, so a SHA-256 digest is 64
                // characters.
                val sha = digestOf.digest().joinToString("") { "%02x".format(it) }
                if (!ReleaseCheck.matches(apk, got, sha)) {
                    // A file that is not the signed one is discarded.
                    part.delete()
                    set(state.copy(phase = Phase.ERROR,
                        error = "THE DOWNLOAD ISN'T THE SIGNED FILE · NOTHING WAS INSTALLED"))
                    return@execute
                }
                // The .part file takes the release's cache name only after its hash matched. The
                // cleanup in check() deletes leftover .part files because their names differ from
                // cacheName.
                part.renameTo(target)
                set(state.copy(phase = Phase.READY))
                install()
            } catch (e: Exception) {
                // Any failure drops the partial file, so the next attempt starts from byte 0.
                part.delete()
                set(state.copy(phase = Phase.ERROR,
                    error = "THE DOWNLOAD STOPPED · TRY AGAIN"))
            }
        }
    }

    /**
     * Offer the verified file to the system installer, asking first for
     * the permission to install unknown apps where it is missing.
     */
    fun install() {
        val release = state.release ?: return
        val file = File(dir(), Plan.cacheName(release))
        // If the staged file is gone, for example because the cache was cleared, the state falls
        // back to AVAILABLE so the file can be downloaded again.
        if (!file.isFile) { set(state.copy(phase = Phase.AVAILABLE)); return }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !context.packageManager.canRequestPackageInstalls()
        ) {
            set(state.copy(phase = Phase.PERMISSION))
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            )
            // The context need not be an Activity, so the new task flag is required to start one.
            context.startActivity(settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        set(state.copy(phase = Phase.INSTALLING))
        io.execute {
            var id = -1
            try {
                val installer = context.packageManager.packageInstaller
                val params = SessionParams(SessionParams.MODE_FULL_INSTALL).apply {
                    // Android 12+: ask that the update not require user action.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setRequireUserAction(
                            SessionParams.USER_ACTION_NOT_REQUIRED
                        )
                    }
                }
                id = installer.createSession(params)
                installer.openSession(id).use { session ->
                    file.inputStream().use { input ->
                        session.openWrite("base.apk", 0, file.length()).use { out ->
                            input.copyTo(out)
                            session.fsync(out)
                        }
                    }
                    // On Android 12+ the intent must be mutable so the installer can add its
                    // status extras.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            PendingIntent.FLAG_MUTABLE else 0)
                    // The session id is the request code, so each session gets its own
                    // PendingIntent.
                    val answer = PendingIntent.getBroadcast(
                        context, id,
                        Intent(context, Answer::class.java).setAction(ACTION),
                        flags,
                    )
                    session.commit(answer.intentSender)
                }
            } catch (e: Exception) {
                set(state.copy(phase = Phase.ERROR,
                    error = "ANDROID REFUSED THE UPDATE · TRY AGAIN"))
                // A session left open keeps its staged bytes, and each retry would open another.
                if (id >= 0) context.packageManager.packageInstaller.abandonSession(id)
            }
        }
    }

    /** Back from the permission settings: carry on, if the switch is on. */
    fun resumed() {
        if (state.phase != Phase.PERMISSION) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || context.packageManager.canRequestPackageInstalls()
        ) install()
    }

    /** The installer's answer. */
    @Suppress("DEPRECATION")
    internal fun answered(status: Int, message: String?) {
        // On success the app is being replaced, so nothing is published.
        if (status == PackageInstaller.STATUS_SUCCESS) return
        // An aborted install (e.g. Cancel on the system prompt) is not an
        // error: the verified file is still ready.
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            set(state.copy(phase = Phase.READY))
            return
        }
        // A null message becomes empty, and only the first 80 characters are shown.
        val reason = message?.uppercase().orEmpty()
        set(state.copy(phase = Phase.ERROR,
            error = "ANDROID REFUSED THE UPDATE · ${reason.take(80)}"))
    }

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "tsundoku-app/$running")
            // Reading responseCode opens the connection. Any status other than 200 throws, and the
            // callers turn that into ERROR.
            if (responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP $responseCode")
        }

    private fun fetchText(url: String): String =
        open(url).inputStream.use { it.readBytes().toString(Charsets.UTF_8) }

    /** The pure decisions. */
    object Plan {
        /** One check a day. */
        const val DAY = 24 * 60 * 60 * 1000L

        /**
         * Only a release with an APK that is newer than the running version is offered.
         */
        fun offer(release: ReleaseCheck.Release, running: String): Boolean =
            release.apk != null && Versions.newer(release.version, running)

        /**
         * The version is in the name, so staged files of different releases never share a name.
         */
        fun cacheName(release: ReleaseCheck.Release): String =
            "tsundoku-${release.version}.apk"

        /** Is a check due? A clock that moved backwards also counts as due. */
        fun due(checkedAt: Long, now: Long): Boolean =
            checkedAt <= 0 || now - checkedAt >= DAY || now < checkedAt
    }

    /** Where the system installer sends its answer. */
    class Answer : BroadcastReceiver() {
        @Suppress("DEPRECATION")
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a status is handled as a plain failure.
            when (val status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE
            )) {
                // The system's own prompt: bring it to the front.
                PackageInstaller.STATUS_PENDING_USER_ACTION ->
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                else -> current?.answered(status,
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
            }
        }
    }

    companion object {
        const val ACTION = "dev.brivavan.tsundoku.UPDATE_ANSWER"
        private const val KEY_CHECKED = "checkedAt"

        /** The live updater, so the manifest-registered [Answer] can find it. */
        @Volatile var current: Updater? = null
    }
}
