/*
 * Tests DeviceClient against FakePanel, a single object that acts as transport, record store and
 * crypto, so every request and the stored record can be inspected. The tests cover refreshing on a
 * 401 and ahead of expiry, and dropping the session when a refresh is refused. They also cover
 * retrying a signed activation with the server's clock.
 */
package com.calroren.rsxtream.device

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** A panel answered by [answer]; every request is kept in [calls] (also used by DeviceCommandRunnerTest). */
internal class FakePanel(var answer: (Call) -> HttpResponse) : DeviceTransport, DeviceStore, DeviceCrypto {
    /**
     * One recorded request, with the /api/v1/device/ prefix stripped. field reads a top-level
     * value from the JSON body and needs a body.
     */
    class Call(val path: String, val body: String?, val token: String?) {
        fun field(name: String) = Json.parseToJsonElement(body!!).jsonObject[name]?.jsonPrimitive
    }

    val calls = mutableListOf<Call>()
    var stored: DeviceRecord? = null

    /**
     * Records the call before answer sees it, so calls also holds requests that fail.
     */
    override suspend fun request(path: String, body: String?, accessToken: String?) =
        Call(path.removePrefix("/api/v1/device/"), body, accessToken).also { calls += it }.let(answer)
    override fun read() = stored
    override fun write(record: DeviceRecord) { stored = record }
    override fun createIdentity() = Identity("install-1", "seed")
    /**
     * Signing returns the message itself, so tests can read what was signed from the signature
     * field.
     */
    override fun sign(identity: Identity, message: String) = message
    override fun publicKey(identity: Identity) = "public"
    override fun sha256Hex(value: String) = "sha($value)"

    /**
     * Resets the stored record to the fixed identity and the given session. The clock defaults to
     * the constant NOW.
     */
    fun client(session: Session?, now: () -> Long = { NOW }): DeviceClient {
        stored = DeviceRecord(createIdentity(), session = session)
        return DeviceClient(DeviceApi(this), this, this, DeviceInfo("tv", "Android", "0.12.5"), now)
    }

    companion object {
        const val NOW = 1_700_000_000L
        fun ok(json: String = "{}") = HttpResponse(200, json)
        /**
         * Builds a failing response. server is the panel's clock, in seconds, which the client may
         * learn.
         */
        fun status(code: Int, json: String = "{}", server: Long? = null) = HttpResponse(code, json, server)
        /**
         * The tokens a refresh hands back, valid for 600 s.
         */
        const val TOKENS = """{"accessToken":"a2","refreshToken":"r2","expiresIn":600}"""
    }
}

class DeviceClientTest {
    private val session = Session("dev", "a1", "r1", FakePanel.NOW + 600, true)

    @Test
    fun unauthorizedCallRefreshesOnceAndRetries() = runBlocking {
        // Only a request carrying a2 succeeds, so the first error-report must fail and then be
        // retried after a refresh.
        val panel = FakePanel { if (it.path == "refresh") FakePanel.ok(FakePanel.TOKENS) else FakePanel.status(if (it.token == "a2") 200 else 401) }
        panel.client(session).errorReport("e1", "PLAYBACK", "SOURCE")
        // The refresh call carries no access token.
        assertEquals(listOf("error-report" to "a1", "refresh" to null, "error-report" to "a2"), panel.calls.map { it.path to it.token })
        assertEquals("r1", panel.calls[1].field("refreshToken")!!.content)
        // The new tokens are stored with an expiry of NOW + 600, taken from expiresIn.
        assertEquals(Session("dev", "a2", "r2", FakePanel.NOW + 600, true), panel.stored!!.session)
        // A second 401 after the refresh is not retried again.
        panel.answer = { if (it.path == "refresh") FakePanel.ok(FakePanel.TOKENS) else FakePanel.status(401) }
        assertEquals(401, assertThrows(ApiFailure::class.java) { runBlocking { panel.client(session).errorReport("e2", "PLAYBACK", "SOURCE") } }.status)
    }

    @Test
    fun tokenWithin30SecondsOfExpiryIsRefreshedFirst() = runBlocking {
        val panel = FakePanel { if (it.path == "refresh") FakePanel.ok(FakePanel.TOKENS) else FakePanel.ok() }
        // An expiry of NOW + 30 already counts as due, so the refresh comes before the report.
        panel.client(session.copy(accessExpiresAt = FakePanel.NOW + 30)).errorReport("e1", "PLAYBACK", "SOURCE")
        assertEquals(listOf("refresh" to null, "error-report" to "a2"), panel.calls.map { it.path to it.token })
    }

    @Test
    fun rejectedRefreshEndsTheLocalSession() = runBlocking {
        val panel = FakePanel { FakePanel.status(401) }
        assertThrows(ApiFailure::class.java) { runBlocking { panel.client(session).errorReport("e1", "PLAYBACK", "SOURCE") } }
        // Every call here is a 401, so the refresh fails too. The call throws, and the session is
        // gone from the record.
        assertNull(panel.stored!!.session)
    }

    @Test
    fun clockSkewRetriesSignedRequestWithServerTimeAndKeepsIt() = runBlocking {
        val server = FakePanel.NOW + 1_000
        val panel = FakePanel {
            when {
                it.path != "activate" -> FakePanel.ok(FakePanel.TOKENS)
                // Activation succeeds only when it is signed with the server's time, NOW + 1000.
                it.field("timestamp")!!.long != server -> FakePanel.status(401, """{"code":"DEVICE_UNAUTHORIZED"}""", server)
                else -> FakePanel.ok("""{"deviceId":"dev","accessToken":"a1","refreshToken":"r1","expiresIn":10}""")
            }
        }
        val client = panel.client(null)
        client.activateCustomer("12345678")
        // The first try is signed at NOW and the retry at the server's time.
        assertEquals(listOf(FakePanel.NOW, server), panel.calls.map { it.field("timestamp")!!.long })
        assertTrue(panel.calls[1].field("signature")!!.content.endsWith("\n$server"))
        // The learned server clock also signs later requests: the refresh ahead of expiry here.
        client.errorReport("e1", "PLAYBACK", "SOURCE")
        // The activated token lasts 10 s, which is inside the 30 s margin, so errorReport
        // refreshes first. That refresh is stamped with the server time.
        assertEquals(server, panel.calls[2].field("timestamp")!!.long)
    }

    @Test
    fun smallSkewOrOtherCodeIsNotRetried() = runBlocking {
        // A 110 s skew with the right code and a 1000 s skew with another code both fail after
        // exactly one call.
        for (failure in listOf(FakePanel.status(401, """{"code":"DEVICE_UNAUTHORIZED"}""", FakePanel.NOW + 110), FakePanel.status(401, """{"code":"OTHER"}""", FakePanel.NOW + 1_000))) {
            val panel = FakePanel { failure }
            assertThrows(ApiFailure::class.java) { runBlocking { panel.client(null).activateCustomer("12345678") } }
            assertEquals(1, panel.calls.size)
        }
    }
}
