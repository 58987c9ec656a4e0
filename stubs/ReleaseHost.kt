/*
 * Stand-in for the release host and the maker's signing step, which can't be had here. It serves a
 * folder over HTTP on a loopback port and stages a signed release there from any file: latest.json
 * and <version>/<name>, signed with a stand-in private key whose public half is the release key
 * constant in ReleaseCheck.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

class ReleaseHost(val dir: File = Files.createTempDirectory("releases").toFile()) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange ->
            val file = File(dir, exchange.requestURI.path)
            if (file.isFile && file.canonicalPath.startsWith(dir.canonicalPath)) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Puts [file] up as release [version] for the form [form], and signs latest.json for it. */
    fun stage(file: File, version: String, form: String = "tv", name: String = "app-$version.apk") {
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
            .joinToString("") { "%02x".format(it) }
        File(dir, version).mkdirs()
        file.copyTo(File(dir, "$version/$name"), overwrite = true)
        val release = JSONObject()
            .put("version", version).put("date", "2026-12-16").put("notes", "Staged from ${file.name}")
            .put("files", JSONObject().put(form,
                JSONObject().put("name", name).put("size", file.length()).put("sha256", sha)))
            .toString()
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(KeyFactory.getInstance("EC")
            .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))))
        signer.update(release.toByteArray(Charsets.UTF_8))
        val signature = Base64.getEncoder().encodeToString(signer.sign())
        File(dir, "latest.json")
            .writeText(JSONObject().put("release", release).put("signature", signature).toString())
    }

    override fun close() = server.stop(0)

    private companion object {
        /** The stand-in signing key: EC P-256, PKCS#8, base64. */
        const val PRIVATE_KEY =
            "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgpaL6SDKNG/bs6JDXOOd3/K5jGKuRpZtrz82XAyH6" +
                "1l2hRANCAARp3wSq28jFDdlOZW7uxvT0lJP7crZ9zH49Wj0265AvuyuP8xko1VgwVKSkjBIdjn9d9VvVd0H8y5kE4TSuulKa"
    }
}
