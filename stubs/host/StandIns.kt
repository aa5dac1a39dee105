package com.calroren.rsxtream.stubs

import android.provider.Settings
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.KeyStore
import java.security.Security
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.RuntimeEnvironment

/**
 * Stands in for the outside world of a device, for the tests and the start (stubs/host/AppStart.kt):
 * starts stubs/panel/server.js once per JVM (the panel, its socket.io signal and the providers, on
 * loopback), points the app at it with the system property `rsxtream.api.origin`, trusts the
 * stand-in's HTTPS certificate (update downloads), registers the AndroidKeyStore stand-in and sets the
 * boot count a device has. Its control calls queue commands and messages, make the panel fail and
 * read what the panel received.
 */
object StandIns {
    /** The seeded customer codes (stubs/panel/data/panel.json). */
    const val CUSTOMER_CODE = "12345678"
    const val INACTIVE_CUSTOMER_CODE = "87654321"
    const val FULL_CUSTOMER_CODE = "11223344"

    private val launched: JsonObject by lazy { launch() }

    /** The panel's and providers' origin, e.g. http://127.0.0.1:40123. */
    val origin: String get() = launched["origin"]!!.jsonPrimitive.content

    /** DER of the certificate that signed the update APK (stubs/panel/update-signer.pem). */
    val signerCertificate: ByteArray
        get() = File(panelDir, "update-signer.pem").inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificate(it).encoded
        }

    private val panelDir = File(System.getProperty("user.dir"), "stubs/panel")

    /**
     * Call before the app runs, in every test: the stand-ins run with fresh seed data, the app is
     * pointed at them, the keystore is there and Settings.Global.BOOT_COUNT is 1.
     */
    fun start() {
        System.setProperty("rsxtream.api.origin", origin)
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        Settings.Global.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.BOOT_COUNT, 1)
        control("reset")
    }

    /** A rule that calls [start]; put it outside a rule that launches the activity (RuleChain.outerRule). */
    fun rule(): TestRule = object : ExternalResource() {
        override fun before() = start()
    }

    /** Queues a command for every device with a session and sends them commands:available. */
    fun queueCommand(type: String, title: String? = null, message: String? = null): JsonArray =
        control("commands", buildJsonObject {
            put("type", type)
            if (title != null || message != null) putJsonObject("payload") {
                title?.let { put("title", it) }
                message?.let { put("message", it) }
            }
        }).jsonObject["items"]!!.jsonArray

    /** Adds a message to the inbox of every customer with a device in session. */
    fun queueMessage(title: String, message: String): JsonArray =
        control("messages", buildJsonObject {
            put("title", title)
            put("message", message)
        }).jsonObject["items"]!!.jsonArray

    /**
     * Makes the device API fail: mode "down" (connection dropped), "5xx", "401", "403",
     * "maintenance", another HTTP status, or "ok" again; [only] limits it to paths containing one of
     * these parts (e.g. "config", "/read").
     */
    fun panel(mode: String, vararg only: String) {
        control("panel", buildJsonObject {
            put("mode", mode)
            if (only.isNotEmpty()) putJsonArray("only") { only.forEach { add(JsonPrimitive(it)) } }
        })
    }

    /** Publishes the update: mode "none", "optional" or "required"; a bad checksum on request. */
    fun version(mode: String, badChecksum: Boolean = false) {
        control("version", buildJsonObject {
            put("mode", mode)
            put("badChecksum", badChecksum)
        })
    }

    /** Lifetime of the offline leases signed from now on. */
    fun leaseSeconds(seconds: Int) {
        control("lease", buildJsonObject { put("seconds", seconds) })
    }

    /** Lifetime of access tokens issued from now on; [expireNow] ends the current ones. */
    fun tokens(expiresIn: Int? = null, expireNow: Boolean = false) {
        control("tokens", buildJsonObject {
            expiresIn?.let { put("expiresIn", it) }
            put("expireNow", expireNow)
        })
    }

    /** Raises the revision of the customer with [customerCode]. */
    fun bumpRevision(customerCode: String = CUSTOMER_CODE): Int =
        control("revision", buildJsonObject { put("customer", customerCode) }).jsonObject["revision"]!!.jsonPrimitive.content.toInt()

    /** Links a pending registration (its code from DeviceClient.register) to a customer, as an admin would. */
    fun claim(registrationCode: String, customerCode: String = CUSTOMER_CODE) {
        control("claim", buildJsonObject {
            put("code", registrationCode)
            put("customer", customerCode)
        })
    }

    /** What the panel holds: devices, registrations, commands (with acks and results), messages, errorReports, heartbeats. */
    fun state(): JsonObject = control("state", null).jsonObject

    fun errorReports(): List<JsonObject> = state()["errorReports"]!!.jsonArray.map { it.jsonObject }

    fun heartbeats(): List<JsonObject> = state()["heartbeats"]!!.jsonArray.map { it.jsonObject }

    fun commands(): List<JsonObject> = state()["commands"]!!.jsonArray.map { it.jsonObject }

    /** POSTs [body] (GET when null) to /stub/[path] and returns the answer; a non-2xx answer throws. */
    fun control(path: String, body: JsonObject? = JsonObject(emptyMap())): JsonElement {
        val connection = URI("$origin/stub/$path").toURL().openConnection() as HttpURLConnection
        try {
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream).use { it.readBytes().decodeToString() }
            check(status in 200..299) { "Stand-in control $path answered $status: $text" }
            return Json.parseToJsonElement(text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Starts the Node process, or takes the one another Robolectric sandbox of this JVM started
     * (kept in a system property, as each sandbox has its own copy of this object).
     */
    private fun launch(): JsonObject {
        System.getProperty("rsxtream.stand-ins")?.let { return Json.parseToJsonElement(it).jsonObject }
        if (!File(panelDir, "node_modules").isDirectory) {
            val install = ProcessBuilder("npm", "ci", "--prefix", panelDir.path).inheritIO().start()
            check(install.waitFor(5, TimeUnit.MINUTES) && install.exitValue() == 0) { "npm ci --prefix stubs/panel failed" }
        }
        val log = File(System.getProperty("user.dir"), "target/stand-ins.log").apply { parentFile.mkdirs() }
        val process = ProcessBuilder("node", File(panelDir, "server.js").path, "--exit-with-stdin")
            .redirectError(ProcessBuilder.Redirect.appendTo(log))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine()
            ?: error("The stand-ins did not start; see ${log.path}")
        val started = Json.parseToJsonElement(line).jsonObject
        trust(File(started["certificate"]!!.jsonPrimitive.content))
        System.setProperty("rsxtream.stand-ins", line)
        return started
    }

    /** Makes the JVM's default trust store the stand-in's certificate, so HTTPS to it verifies. */
    private fun trust(certificate: File) {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setCertificateEntry("stand-in", certificate.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
        }
        val file = File.createTempFile("stand-in-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }
}
