/*
 * DeviceApi turns a DeviceTransport into typed calls against the device backend. Most methods
 * serialize a request body with deviceJson, send it under /api/v1/device/ through call, and read
 * the reply through decode. decode turns any status outside 200..299 into ApiFailure and a body
 * that fails to decode into InvalidResponse. Calls that take a token hand it to the transport as
 * the access token. errorReport and receipt check only the status and never read the reply body.
 */
package com.calroren.rsxtream.device

import com.calroren.rsxtream.catalog.ChannelRules
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class DeviceApi(private val transport: DeviceTransport) {
    /**
     * Sends the caller's current code as a query parameter, with no body and no token, under the
     * app path rather than the device path.
     */
    suspend fun version(code: Int): VersionPolicy =
        transport.request("/api/v1/app/version?current=$code", null, null).decode()

    internal suspend fun register(
        identity: Identity, info: DeviceInfo, publicKey: String, time: Long, signature: String,
    ): Registration = call("register", deviceJson.encodeToString(RegisterBody(identity.installationId, publicKey, info.model, info.os, info.appVersion, time, signature)))

    internal suspend fun claim(token: String, time: Long, signature: String): Claim =
        call("activation/status", deviceJson.encodeToString(ClaimBody(token, time, signature)))

    internal suspend fun activate(
        identity: Identity, info: DeviceInfo, publicKey: String, time: Long, signature: String, code: String,
    ): Activated = call("activate", deviceJson.encodeToString(ActivateBody(identity.installationId, publicKey, info.model, info.os, info.appVersion, time, signature, code)))

    /**
     * A 2xx reply whose confirmed field is false still fails, so callers see a rejected code as
     * InvalidResponse.
     */
    internal suspend fun confirmCustomerCode(token: String, code: String) {
        val response: Confirmation = call("activation/confirm", deviceJson.encodeToString(CustomerCodeBody(code)), token)
        if (!response.confirmed) throw InvalidResponse()
    }

    internal suspend fun refresh(token: String, time: Long, signature: String): Tokens =
        call("refresh", deviceJson.encodeToString(RefreshBody(token, time, signature)))

    internal suspend fun config(token: String): DeviceConfig = call("config", accessToken = token)

    internal suspend fun channelRules(token: String): ChannelRules =
        call("channels", accessToken = token)

    suspend fun leaseKeys(): LeaseKeys = call("lease-key")

    internal suspend fun subscription(token: String): DeviceSubscription = call("subscription", accessToken = token)

    internal suspend fun heartbeat(
        token: String, revision: Int?, appVersion: String?,
    ): Heartbeat = call("heartbeat", deviceJson.encodeToString(HeartbeatBody(revision, appVersion)), token)

    internal suspend fun commands(token: String): CommandQueue = call("commands", accessToken = token)
    /**
     * The command id is placed into the path as given, so id abc targets
     * /api/v1/device/commands/abc/ack.
     */
    internal suspend fun ack(
        token: String, id: String, value: CommandAck,
    ): CommandPermission = call("commands/$id/ack", deviceJson.encodeToString(value), token)

    /**
     * The command id travels only in the path, while the body carries the execution id and the
     * outcome's status, error code and counts.
     */
    internal suspend fun result(
        token: String, id: String, executionId: String, outcome: CommandOutcome,
    ): CommandPermission =
        call("commands/$id/result", deviceJson.encodeToString(CommandResult(executionId, outcome.status, outcome.errorCode, outcome.counts)), token)

    internal suspend fun messages(token: String): DeviceInbox =
        call("notifications", accessToken = token)

    /**
     * The status is checked directly, so an unparseable success body is never an error here, and a
     * failure carries no server code.
     */
    internal suspend fun errorReport(token: String, event: DeviceErrorBody) {
        val response = transport.request("/api/v1/device/error-report", deviceJson.encodeToString(event), token)
        if (response.status !in 200..299) throw ApiFailure(response.status, null)
    }

    /**
     * read true targets .../read and false targets .../delivered, each with an empty JSON object
     * as the body.
     */
    internal suspend fun receipt(token: String, id: String, read: Boolean) {
        val action = if (read) "read" else "delivered"
        val response = transport.request("/api/v1/device/notifications/$id/$action", "{}", token)
        if (response.status !in 200..299) throw ApiFailure(response.status, null)
    }
    /**
     * Inline with reified T so decode knows the target type at each call site; body and token
     * default to null, as config and leaseKeys rely on.
     */
    private suspend inline fun <reified T> call(path: String, body: String? = null, accessToken: String? = null): T =
        transport.request("/api/v1/device/$path", body, accessToken).decode()

    // Non-2xx responses become ApiFailure carrying the server's error code when the body can be parsed.
    private inline fun <reified T> HttpResponse.decode(): T {
        if (status !in 200..299) {
            // A malformed error body is swallowed so the HTTP status is still reported, and the
            // code field wins over the error field when both are present.
            val error = runCatching { deviceJson.decodeFromString<ErrorBody>(body) }.getOrNull()
            throw ApiFailure(status, error?.code ?: error?.error, serverEpochSeconds)
        }
        return try {
            deviceJson.decodeFromString(body)
        } catch (e: IllegalArgumentException) {
            throw InvalidResponse()
        }
    }
}
