package com.calroren.rsxtream

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.calroren.rsxtream.device.DeviceMessage
import com.calroren.rsxtream.device.VersionPolicy
import com.calroren.rsxtream.device.getDeviceJson
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

class ActivationModel(application: Application) : AndroidViewModel(application) {
    private val appPreferences = application.getSharedPreferences("rsxtream", Context.MODE_PRIVATE)

    private val mutableVersion = MutableStateFlow<VersionPolicy?>(null)


    private val mutableInbox = MutableStateFlow<List<DeviceMessage>>(emptyList())

    private val inboxLock = Mutex()

    suspend fun checkVersion(): VersionPolicy = withContext(Dispatchers.IO) {
        readWithRetry { getDevice().version() }.also { policy ->
            appPreferences.edit().putString(
                "version_policy_20",
                getDeviceJson().encodeToString(policy),
            ).apply()
            // Published only after the policy is handed to preferences.
            mutableVersion.value = policy
        }
    }

    suspend fun readMessage(id: String) = withContext(Dispatchers.IO) {
        inboxLock.withLock {
            val device = getDevice()
            // The server receipt goes first; if it throws, the local inbox stays unchanged.
            device.receipt(id, true)
            val now = Instant.now().toString()
            mutableInbox.update { current ->
                current.map { message ->
                    if (message.id == id) {
                        // A message read before any delivery stamp gets deliveredAt and readAt
                        // from the same instant.
                        message.copy(
                            deliveredAt = message.deliveredAt ?: now,
                            readAt = now,
                        )
                    } else {
                        message
                    }
                }
            }
        }
    }

    private suspend fun fetchInbox() {
        // Shares inboxLock with readMessage, so a message marked read mid-refresh cannot be
        // overwritten when the fetched list replaces the inbox.
        inboxLock.withLock {
            val result = getDevice().messages()
            // One timestamp is shared by every delivery stamp in this refresh.
            val now = Instant.now().toString()
            mutableInbox.value = result.items
            result.items
                .filter { it.deliveredAt == null }
                .forEach { message ->
                    // A failed delivery receipt must not abort the inbox refresh.
                    toleratePanelFailure {
                        getDevice().receipt(message.id, false)
                        // Stamps deliveredAt only after the receipt call returns, so a failed
                        // receipt leaves that message with deliveredAt null.
                        mutableInbox.update { current ->
                            current.map { item ->
                                if (item.id == message.id) item.copy(deliveredAt = now) else item
                            }
                        }
                    }
                }
        }
    }
}
