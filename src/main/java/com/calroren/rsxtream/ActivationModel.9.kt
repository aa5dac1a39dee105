package com.calroren.rsxtream

import android.app.Application
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.calroren.rsxtream.catalog.LiveCatalog
import com.calroren.rsxtream.catalog.MediaLibrary
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ActivationModel(application: Application) : AndroidViewModel(application) {

    private val catalogStore = CatalogStore(application.filesDir.resolve("catalog").canonicalFile)
    private val mutableScreen = MutableStateFlow<ActivationScreen>(ActivationScreen.Activation())

    private val activeScope = AtomicReference<CatalogScope?>(null)
    private val appliedScope = AtomicReference<CatalogScope?>(null)
    private val offlineAccess = OfflineAccess(application)

    private suspend fun restoreCatalog(
        grant: StoredGrant,
        offline: Boolean
    ): Boolean {
        val expires = offlineAccess.expiry(grant) ?: return false
        // Elapsed realtime is monotonic, so changing the wall clock cannot extend a grant.
        if (expires <= SystemClock.elapsedRealtime()) return false
        val current = mutableScreen.value as? ActivationScreen.Connected
        // A shown library is reused only when it belongs to this customer and was fully applied
        // for this exact scope.
        var library = current?.library.takeIf {
            current?.customerId == grant.scope.customer && appliedScope.get() == grant.scope
        }
        var liveRevealed = false
        if (library == null) {
            library = catalogIo {
                // Saved live channels are shown as soon as they are read, before the full library is ready.
                catalogStore.read(grant.scope) { sourceLive ->
                    if (expires <= SystemClock.elapsedRealtime()) return@read
                    activeScope.set(grant.scope)
                    mutableScreen.value = ActivationScreen.Connected(
                        customerId = grant.scope.customer,
                        library = MediaLibrary(sourceLive, onDemand = null),
                        refreshing = true,
                        offline = offline
                    )
                    if (!liveRevealed) {
                        liveRevealed = true
                        if (BuildConfig.DEBUG) Log.d(
                            "RSxtreamCatalog",
                            "Saved live channels ready"
                        )
                    }
                }
            } ?: return false
        }
        // Checked again because the catalog read suspends and the grant may have expired
        // meanwhile.
        if (expires <= SystemClock.elapsedRealtime()) return false
        // Marked applied only once the full library is in place, so later revealInitialLive calls
        // stop replacing it.
        appliedScope.set(grant.scope)
        activeScope.set(grant.scope)
        // Skips an emit when the same finished library is already shown in the same mode.
        if (current == null ||
            current.library !== library ||
            current.offline != offline ||
            current.refreshing
        ) {
            mutableScreen.value = ActivationScreen.Connected(
                customerId = grant.scope.customer,
                library = library,
                offline = offline,
                retainedCatalog = current?.retainedCatalog == true
            )
        }
        return true
    }

    internal fun revealInitialLive(scope: CatalogScope, live: LiveCatalog) {
        mutableScreen.update { current ->
            if (activeScope.get() != scope ||
                current !is ActivationScreen.Connected ||
                current.customerId != scope.customer ||
                appliedScope.get() == scope ||
                (current.library?.live?.channels?.size ?: 0) > live.channels.size
            ) {
                current
            } else {
                current.copy(
                    library = MediaLibrary(
                        live = live,
                        onDemand = current.library?.onDemand
                    )
                )
            }
        }
    }

}
