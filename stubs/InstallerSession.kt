/*
 * Stand-in for the system installer's session, over Robolectric's own (which drops the bytes and
 * answers at once, with no status). It keeps the bytes written and the status receiver given at
 * commit; whoever plays the system sends the installer's answer through it.
 */
package stubs

import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageInstaller
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class InstallerSession : ShadowPackageInstaller.ShadowSession() {
    val bytes = ByteArrayOutputStream()
    var answer: IntentSender? = null
        private set

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = bytes

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        answer = statusReceiver
    }

    companion object {
        /** The session that the app opened last. */
        fun last(context: Context): InstallerSession = context.packageManager.packageInstaller
            .let { Shadow.extract(it.openSession(it.allSessions.last().sessionId)) }
    }
}
