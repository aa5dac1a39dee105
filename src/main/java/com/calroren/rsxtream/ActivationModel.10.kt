package com.calroren.rsxtream

import android.app.Application
import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.calroren.rsxtream.device.ApiFailure
import com.calroren.rsxtream.device.NetworkFailure
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class ActivationModel(application: Application) : AndroidViewModel(application) {
    private var retryAfterFailure = 0L
    private val mutableScreen = MutableStateFlow<ActivationScreen>(ActivationScreen.Loading)
    private val retry = Channel<Unit>(Channel.CONFLATED)
    private val customerCodes = Channel<String>()
    private val catalogLock = Mutex()
    private val locallyRevoked = AtomicBoolean(false)
    private val settingsPreferences = application.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val offlineAccess = OfflineAccess(application)
    private val activeScope = AtomicReference<CatalogScope?>(null)
    private val appliedScope = AtomicReference<CatalogScope?>(null)

    // Foreground loop: activates the device, checks the panel authorization and the
    // catalog lease, falls back to the stored grant during outages and waits for the next check.
    private suspend fun runForeground() = coroutineScope {
        var expiry: Job? = null
        // A retry requested before this loop started is taken here, so the first pass asks the
        // panel even if the stored grant was checked today.
        var forceCatalogRetry = retry.tryReceive().isSuccess

        // Replaces the lease timer; a null deadline only stops the running one.
        fun watch(deadline: Long?) {
            expiry?.cancel()
            expiry = deadline?.let { end ->
                launch {
                    // A deadline already reached gives a zero or negative delay, which expires the
                    // lease at once.
                    delay(end - SystemClock.elapsedRealtime())
                    activeScope.set(null)
                    mutableScreen.value = leaseExpired()
                }
            }
        }

        while (true) {
            ensureActive()
            var waitMs = 15L * 60 * 1000
            val cached = try {
                device.snapshot()
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                activeScope.set(null)
                mutableScreen.value = notice(error)
                // A failed snapshot is retried only on an explicit retry signal.
                retry.receive()
                continue
            }
            val session = cached?.session
            if (session == null || !session.customerCodeConfirmed) {
                watch(deadline = null)
                activeScope.set(null)
                val canReuse = session != null
                val previous = mutableScreen.value as? ActivationScreen.CustomerCode
                // The last activation error stays visible while a new code is awaited.
                mutableScreen.value = ActivationScreen.CustomerCode(canReuse, error = previous?.error)
                val code = customerCodes.receive()
                mutableScreen.value = ActivationScreen.CustomerCode(canReuse, activating = true)
                try {
                    device.activateCustomer(code)
                    // A successful activation clears the backoff, so the next pass asks the panel
                    // immediately.
                    locallyRevoked.set(false)
                    retryAfterFailure = 0L
                    mutableScreen.value = ActivationScreen.Loading
                } catch (cause: CancellationException) {
                    throw cause
                } catch (error: Exception) {
                    val message = when {
                        error is NetworkFailure -> "Bağlantıyı kontrol edip tekrar deneyin."
                        error is ApiFailure && error.code == "DEVICE_LIMIT_REACHED" ->
                            "Cihaz limiti dolu. Kullanmadığınız bir cihazı panelden kaldırmak için yöneticinize ulaşın."
                        error is ApiFailure && error.code == "CUSTOMER_INACTIVE" -> "Müşteri hesabı etkin değil."
                        error is ApiFailure && error.status == 429 -> "Çok fazla deneme yapıldı. Biraz sonra tekrar deneyin."
                        error is ApiFailure && (error.status == 400 || error.code == "CUSTOMER_CODE_INVALID") ->
                            "Aktivasyon kodunu kontrol edip tekrar deneyin."
                        error is ApiFailure && error.status == 401 ->
                            "Cihaz doğrulanamadı. Tekrar deneyin. Sorun sürerse yöneticinize ulaşın."
                        else -> "Aktivasyon tamamlanamadı. Biraz sonra tekrar deneyin."
                    }
                    mutableScreen.value = ActivationScreen.CustomerCode(canReuse, error = message)
                }
                continue
            }

            val now = SystemClock.elapsedRealtime()
            val grant = catalogIo { offlineAccess.load() }
                ?.takeIf { it.scope.device == session.deviceId }
            val expires = grant?.let(offlineAccess::expiry)
            val valid = grant?.takeIf { expires != null && expires > now }
            // A grant already confirmed by the panel is trusted for one day, never past its expiry.
            val checkDue = if (expires != null && valid != null &&
                settingsPreferences.getString("last_panel_sync", null) == syncKey(valid)
            ) minOf(valid.checkedElapsed + 24L * 60 * 60 * 1000, expires) else null
            when {
                valid != null -> watch(expires)
                // Without a valid grant, a connected screen falls back to lease expired.
                mutableScreen.value is ActivationScreen.Connected -> {
                    activeScope.set(null)
                    mutableScreen.value = leaseExpired()
                }
            }

            try {
                val backingOff = now < retryAfterFailure
                val restored = valid != null && restoreCatalog(valid, offline = backingOff)
                // The panel is skipped while backing off, or while a restored grant is inside its
                // daily window, unless a retry was requested.
                if (!forceCatalogRetry && (backingOff || restored && checkDue != null && now < checkDue)) {
                    // checkDue is non-null here, because without a backoff the condition above
                    // needs it.
                    val next = if (backingOff) retryAfterFailure else checkDue!!
                    if (BuildConfig.DEBUG && restored && !backingOff) {
                        Log.d("RSxtreamAccess", "Using cached daily authorization")
                    }
                    // The wait is at least 1 ms even when the deadline has already passed.
                    waitMs = (next - SystemClock.elapsedRealtime()).coerceAtLeast(1L)
                } else {
                    if (BuildConfig.DEBUG) Log.d("RSxtreamAccess", "Checking panel authorization")
                    val config = device.config()
                    // A failed check is not an outage, so it clears the scope and shows a notice
                    // without backoff.
                    check(config.deviceId == session.deviceId && config.status == "ACTIVE")
                    val scope = catalogScope(config)
                    val state = mutableScreen.value as? ActivationScreen.Connected
                    val sameScope = activeScope.get() == scope
                    // A changed scope hides the old customer's catalog before the new grant is
                    // authorized.
                    if (!sameScope && state != null) {
                        activeScope.set(null)
                        mutableScreen.value = ActivationScreen.Loading
                    }
                    val actualExpiry = catalogIo { offlineAccess.authorize(grant, scope, config, now) }
                    watch(actualExpiry)
                    // An expiry that is already past fails here and takes the error path.
                    check(actualExpiry == null || actualExpiry > SystemClock.elapsedRealtime())
                    val current = state?.library?.takeIf { sameScope && !hasCatalogErrors(it) }
                    activeScope.set(scope)
                    mutableScreen.value = ActivationScreen.Connected(scope.customer, current, true)
                    // The on-screen library is reused only if it was applied for this scope;
                    // otherwise the stored one is read.
                    val baseline = current?.takeIf { appliedScope.get() == scope }
                        ?: catalogIo { offlineAccess.library(scope) }
                    if (baseline != null) appliedScope.set(scope)
                    if (baseline != null && activeScope.get() == scope) {
                        mutableScreen.value = ActivationScreen.Connected(scope.customer, baseline, true)
                    }
                    catalogLock.withLock {
                        val next = try {
                            loadLibrary(config, baseline, live = true, movies = true, series = true) {
                                revealInitialLive(scope, it)
                            }
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (error: Exception) {
                            null
                        }
                        // A cancelled loop must not publish a library it finished loading.
                        ensureActive()
                        // The lease timer or a scope change may have cleared activeScope during
                        // the download, and then nothing is published.
                        if (activeScope.get() == scope) {
                            val invalid = next == null || hasCatalogErrors(next)
                            // appliedScope advances only after the library was saved, so the
                            // revision reported later matches stored data.
                            if (!invalid && catalogIo { offlineAccess.saveLibrary(scope, next) } != null) {
                                appliedScope.set(scope)
                            }
                            if (invalid) reportError("SYNC", "INVALID_CONTENT")
                            // An invalid download keeps showing the last good library when there is one.
                            val fallback = baseline ?: (mutableScreen.value as? ActivationScreen.Connected)?.library
                            publishLibrary(
                                scope,
                                if (invalid && fallback != null) fallback else next,
                                invalid && fallback != null,
                            )
                        }
                    }
                    // The revision is reported only once a library for this scope has been
                    // applied, and null otherwise.
                    val revision = scope.revision.takeIf { appliedScope.get() == scope }
                    val heartbeat = device.heartbeat(revision, "0.12.5")
                    // A differing panel revision drops the stored library and rechecks after one
                    // second with no revision reported.
                    if (heartbeat.revision != scope.revision) {
                        catalogIo { offlineAccess.clearLibrary() }
                        watch(deadline = null)
                        activeScope.set(null)
                        mutableScreen.value = ActivationScreen.Loading
                        waitMs = 1_000L
                    } else {
                        syncPanel(session.deviceId, config)
                        val accepted = catalogIo { offlineAccess.load() }
                        if (accepted != null && accepted.scope == scope) {
                            settingsPreferences.edit().putString("last_panel_sync", syncKey(accepted)).apply()
                        }
                        retryAfterFailure = 0L
                        // The next check is a day after this one, capped at the lease expiry; for
                        // example, an expiry six hours away gives a wait of about six hours.
                        waitMs = if (actualExpiry == null) {
                            15L * 60 * 1000
                        } else {
                            (minOf(now + 24L * 60 * 60 * 1000, actualExpiry) - SystemClock.elapsedRealtime())
                                .coerceAtLeast(1L)
                        }
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                // Only network failures and 5xx answers other than MAINTENANCE count as an outage.
                val unavailable = error is NetworkFailure ||
                    error is ApiFailure && error.status >= 500 && error.code != "MAINTENANCE"
                if (unavailable) {
                    // Service outage: back off and keep the stored grant if it can still be restored.
                    retryAfterFailure = SystemClock.elapsedRealtime() + 15L * 60 * 1000
                    if (valid == null || !restoreCatalog(valid, offline = true)) {
                        activeScope.set(null)
                        // An expired lease is shown as such; otherwise the outage notice is shown.
                        mutableScreen.value = if (expires != null && expires <= SystemClock.elapsedRealtime()) {
                            leaseExpired()
                        } else {
                            notice(error)
                        }
                    }
                } else {
                    activeScope.set(null)
                    watch(deadline = null)
                    mutableScreen.value = notice(error)
                    // Rejection or maintenance wipes the stored grant, so it cannot be restored
                    // offline later.
                    if (error is ApiFailure && (error.status in listOf(401, 403) || error.code == "MAINTENANCE")) {
                        catalogIo { offlineAccess.clear() }
                    }
                    // A 401 that also removed the session goes straight back to the code screen
                    // without waiting.
                    if (error is ApiFailure && error.status == 401 && device.snapshot()?.session == null) continue
                    // Rate limiting is retried after one minute instead of the default wait.
                    if (error is ApiFailure && error.status == 429) waitMs = 60_000L
                }
            }
            // A retry signal ends the wait early and forces a panel check.
            forceCatalogRetry = withTimeoutOrNull(waitMs) { retry.receive() } != null
        }
    }
}
