package dev.brivavan.tsundoku.tv

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * Reads the release host's latest.json: {"release": "<release JSON as a string>", "signature":
 * "<base64 DER ECDSA P-256/SHA-256 signature over that string's UTF-8 bytes>"}. Only a release
 * that verifies against the release key is opened.
 */
object ReleaseCheck {
    /** The build's release key: an EC P-256 public key, X.509 encoded, base64. */
    private const val RELEASE_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEad8EqtvIxQ3ZTmVu7sb09JST+3K2fcx+PVo9NuuQL7srj/MZKNVY" +
            "MFSkpIwSHY5/XfVb1XdB/MuZBOE0rrpSmg=="

    data class Release(val version: String, val date: String, val notes: String, val apk: Apk?)

    data class Apk(val name: String, val size: Long, val sha256: String)

    sealed class Opened {
        data class Ok(val release: Release) : Opened()
        object Refused : Opened()
    }

    /** Anything that is malformed or doesn't verify is [Opened.Refused]; this never throws. */
    fun open(json: String, form: Form): Opened = try {
        val latest = JSONObject(json)
        val text = latest.getString("release")
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(RELEASE_KEY, Base64.DEFAULT))))
        verifier.update(text.toByteArray(Charsets.UTF_8))
        if (!verifier.verify(Base64.decode(latest.getString("signature"), Base64.DEFAULT))) {
            Opened.Refused
        } else {
            val release = JSONObject(text)
            val file = release.getJSONObject("files").optJSONObject(form.id)
            Opened.Ok(Release(
                release.getString("version"), release.getString("date"), release.getString("notes"),
                file?.let { Apk(it.getString("name"), it.getLong("size"), it.getString("sha256")) },
            ))
        }
    } catch (e: Exception) {
        Opened.Refused
    }

    fun fileUrl(base: String, version: String, apk: Apk): String =
        "${base.trimEnd('/')}/$version/${apk.name}"

    /** Is the downloaded file the signed one? */
    fun matches(apk: Apk, got: Long, sha: String): Boolean =
        got == apk.size && sha.equals(apk.sha256, ignoreCase = true)
}
