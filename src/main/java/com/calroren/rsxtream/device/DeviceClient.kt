/*
 * Keeps a device's credentials for a remote API and makes authenticated calls with them. It loads
 * a persisted record, then obtains a session in one of two ways: register followed by repeated
 * claim, or activateCustomer with a code. Authenticated calls use a bearer token that is refreshed
 * when it is near expiry or rejected. One mutex serializes the calls that use record and
 * proofClock. Signed proofs go through withProofTime, which can learn the server clock from a
 * rejection. Writes that follow network calls run through persistMutation.
 */
package com.calroren.rsxtream.device

import com.calroren.rsxtream.catalog.ChannelRules
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.TimeMark
import kotlin.time.TimeSource

class DeviceClient(
    internal val api: DeviceApi,
    private val store: DeviceStore,
    internal val crypto: DeviceCrypto,
    internal val info: DeviceInfo,
    private val epochSeconds: () -> Long,
) {
    private val mutex = Mutex()
    /**
     * Loaded from the store once at construction and afterwards replaced only by save.
     */
    internal var record = store.read()
    /**
     * Pairs a learned server epoch second with the monotonic mark taken when it was learned; it
     * stays null until withProofTime accepts a skew retry.
     */
    private var proofClock: Pair<Long, TimeMark>? = null

    suspend fun snapshot(): DeviceRecord? = mutex.withLock { record }

    suspend fun verifyCustomerCode(code: String) {
        authenticated<Unit> { api.confirmCustomerCode(it, code) }
    }

    suspend fun activateCustomer(code: String) {
        // The lock is released after snapshot before authenticated takes it again, because a
        // coroutine Mutex is not reentrant.
        if (snapshot()?.session != null) return authenticated { token ->
            persistMutation { ActivateCustomerAction(this, token, code)() }
        }
        mutex.withLock {
            val current = record ?: DeviceRecord(crypto.createIdentity()).also { save(it) }
            // Rechecked under the lock, since another caller may have stored a session after the
            // snapshot above.
            check(current.session == null)
            persistMutation {
                val active = withProofTime { ActivationCall(this, current, code)(it) }
                // A success drops the pending registration and stores the session; expiry is local
                // epoch plus expiresIn, so 1000 + 3600 gives 4600.
                save(current.copy(
                    registration = null,
                    session = Session(
                        active.deviceId,
                        active.accessToken,
                        active.refreshToken,
                        epochSeconds() + active.expiresIn,
                        true,
                    ),
                ))
            }
        }
    }

    suspend fun register(): Registration = mutex.withLock {
        check(record?.session == null)
        // A new identity is saved before the network call, so it persists even if registration
        // fails.
        val current = record ?: DeviceRecord(crypto.createIdentity()).also { save(it) }
        persistMutation {
            withProofTime { RegisterCall(this, current)(it) }.also { reg ->
                save(current.copy(registration = reg))
            }
        }
    }

    suspend fun claim(): Session? = mutex.withLock {
        val current = checkNotNull(record)
        // Once a session exists, claim returns it without calling the server.
        current.session?.let { return@withLock it }
        val reg = checkNotNull(current.registration)
        persistMutation {
            val result = try {
                withProofTime { ClaimCall(this, reg, current)(it) }
            } catch (failure: ApiFailure) {
                // A 401 discards the registration, so a fresh register is needed before claiming
                // again; the failure is still rethrown.
                if (failure.status == 401) save(current.copy(registration = null))
                throw failure
            }
            when (result.state) {
                "PENDING" -> {
                    // PENDING returns null and writes only when the server changed the
                    // registration expiry.
                    val refreshedExpiresAt = result.expiresAt ?: throw InvalidResponse()
                    if (reg.expiresAt != refreshedExpiresAt)
                        save(current.copy(registration = reg.copy(expiresAt = refreshedExpiresAt)))
                    null
                }
                "ACTIVE" -> {
                    // Every field must be present; any null throws InvalidResponse before anything
                    // is saved.
                    Session(
                        result.deviceId ?: throw InvalidResponse(),
                        result.accessToken ?: throw InvalidResponse(),
                        result.refreshToken ?: throw InvalidResponse(),
                        epochSeconds() + (result.expiresIn ?: throw InvalidResponse()),
                    ).also { save(current.copy(registration = null, session = it)) }
                }
                else -> throw InvalidResponse()
            }
        }
    }

    suspend fun config(): DeviceConfig = authenticated(api::config)

    suspend fun channelRules(): ChannelRules = authenticated(api::channelRules)

    suspend fun subscription(): DeviceSubscription = authenticated(api::subscription)

    suspend fun commands(): CommandQueue = authenticated(api::commands)

    suspend fun acknowledge(id: String, executionId: String? = null): CommandPermission =
        authenticated { token -> AcknowledgeAction(id, this, executionId)(token) }

    suspend fun report(id: String, executionId: String, outcome: CommandOutcome) {
        // require throws IllegalArgumentException before any token is used.
        require(isDeviceRecordId(id))
        authenticated { token -> api.result(token, id, executionId, outcome) }
    }

    suspend fun messages(): DeviceInbox = authenticated(api::messages)

    suspend fun errorReport(eventId: String, category: String, code: String) {
        authenticated<Unit> { token -> api.errorReport(token, DeviceErrorBody(eventId, category, code)) }
    }

    suspend fun receipt(id: String, read: Boolean) {
        require(isDeviceRecordId(id))
        authenticated<Unit> { token -> api.receipt(token, id, read) }
    }

    suspend fun signalToken(): String = authenticated { token -> SignalTokenAction()(token) }

    suspend fun endLocalSession() {
        mutex.withLock {
            // Only the session is cleared; identity and registration stay, and nothing happens
            // without a record.
            record?.let { persistMutation { save(it.copy(session = null)) } }
        }
    }

    suspend fun heartbeat(appliedRevision: Int? = null, appVersion: String? = null): Heartbeat =
        authenticated { token -> api.heartbeat(token, appliedRevision, appVersion) }

    /**
     * The lock is held across the call and any refresh, so concurrent callers share one refresh
     * instead of racing with the same refresh token.
     */
    private suspend fun <T> authenticated(call: suspend (String) -> T): T = mutex.withLock {
        val current = checkNotNull(record)
        val session = checkNotNull(current.session)
        // Refresh ahead of expiry to leave a 30 second margin.
        if (epochSeconds() >= session.accessExpiresAt - 30)
            // With accessExpiresAt 5000, a call at 4970 refreshes first and never sends the old
            // token.
            return@withLock call(refresh(current, session).accessToken)
        try {
            call(session.accessToken)
        } catch (failure: ApiFailure) {
            if (failure.status != 401) throw failure
            // One 401 on a token not near expiry gives one refresh and one retry; a second 401
            // propagates.
            call(refresh(current, session).accessToken)
        }
    }

    private suspend fun refresh(current: DeviceRecord, session: Session): Session = persistMutation {
        val tokens = try {
            withProofTime { RefreshCall(this, session, current)(it) }
        } catch (failure: ApiFailure) {
            // Clearing the session makes later authenticated calls fail checkNotNull until a new
            // session is obtained.
            if (failure.status == 401) save(current.copy(session = null))
            throw failure
        }
        session.copy(
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken,
            accessExpiresAt = epochSeconds() + tokens.expiresIn,
        ).also { save(current.copy(session = it)) }
    }

    /**
     * Proof timestamps use the server clock once a skew has been learned, advanced by monotonic
     * elapsed time. For example, with a learned server time of 1000 and 5 seconds elapsed, the next
     * proof uses 1005, so later changes to the wall clock don't matter.
     */
    private suspend fun <T> withProofTime(call: suspend (Long) -> T): T {
        // Uses the learned server time plus whole elapsed seconds, otherwise the local wall clock.
        val startedAt = proofClock?.let { it.first + it.second.elapsedNow().inWholeSeconds }
            ?: epochSeconds()
        val failure = try {
            return call(startedAt)
        } catch (failure: ApiFailure) {
            failure
        }

        // Retry once with the server's clock when the rejection looks like clock skew.
        val serverTimestamp = failure.serverEpochSeconds
        if (failure.status != 401 || failure.code != "DEVICE_UNAUTHORIZED" ||
            serverTimestamp == null || serverTimestamp <= 0L
        ) throw failure
        // A difference within 110 seconds is not treated as skew; starting at 1000 with server
        // time 1200 gives 200, so the call is retried at 1200.
        if (serverTimestamp - startedAt in -110..110) throw failure
        proofClock = serverTimestamp to TimeSource.Monotonic.markNow()
        // A failure of this retry propagates as is, with no further attempt.
        return call(serverTimestamp)
    }

    internal fun save(value: DeviceRecord) {
        this.record = value
        store.write(value)
    }

    internal fun proof(identity: Identity, purpose: String, value: String, timestamp: Long): String {
        // Register proofs sign the value itself and other purposes its SHA-256 hex; the message
        // joins a fixed prefix, purpose, digest and timestamp with newlines.
        val digest = if (purpose == "register") value else crypto.sha256Hex(value)
        return crypto.sign(identity, "rsxtream-device-v1\n$purpose\n$digest\n$timestamp")
    }

    /**
     * NonCancellable lets the block finish even if the caller is cancelled, so a completed server
     * change is not left unsaved.
     */
    private suspend fun <T> persistMutation(block: suspend () -> T): T =
        withContext(NonCancellable) { block() }
}
