/*
 * Compose screens for a device inbox and an app-update panel, both driven by an ActivationModel.
 * InboxScreen lists messages and keeps the selected message id in remembered state. When a message
 * is opened, it sends a read receipt through the model, and a counter re-runs that effect to
 * retry. VersionScreen derives the release to offer from the VersionPolicy, runs version checks
 * through the model, and downloads an APK and hands it to the installer; if install permission is
 * missing, it first sends the user to the unknown-sources setting. The checking, downloading and
 * error states are passed into the helper functions, so the buttons and the progress bar all read
 * the same flags.
 */
package com.calroren.rsxtream

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calroren.rsxtream.device.AppRelease
import com.calroren.rsxtream.device.DeviceMessage
import com.calroren.rsxtream.device.VersionPolicy
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Header row with a back arrow, the title and a read-all action. The action is enabled only while
 * some message has a null readAt. Failures from readAllMessages are swallowed, so the user gets no
 * error feedback from this button.
 */
@Composable
private fun inboxScreenItem(
    messages: List<DeviceMessage>,
    back: () -> Unit,
    model: ActivationModel
) {
    // This scope is tied to the composition, so leaving the screen cancels a pending read-all.
    val scope = rememberCoroutineScope()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = back) {
            Text("←")
        }
        Text(
            text = "Gelen Kutusu",
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.weight(1f)
        )
        TextButton(
            onClick = {
                scope.launch {
                    try {
                        model.readAllMessages()
                    } catch (error: CancellationException) {
                        // Rethrowing cancellation lets the coroutine end with its scope instead of
                        // treating cancellation as an ordinary failure.
                        throw error
                    } catch (_: Exception) {
                    }
                }
            },
            enabled = messages.any { it.readAt == null }
        ) {
            Text("Tümünü oku")
        }
    }
}

/**
 * Tapping the card stores its id in the shared selected state, which InboxScreen turns into the
 * open dialog.
 */
@Composable
private fun inboxMessageItem(
    message: DeviceMessage,
    selected: MutableState<String?>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        onClick = { selected.value = message.id }
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message.title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The badge appears only while the message has no readAt time.
                if (message.readAt == null) Badge(containerColor = MaterialTheme.colorScheme.tertiary) {
                    Text("Yeni")
                }
            }
            Text(message.message)
            // sentAt is read as epoch milliseconds and printed as an ISO-8601 UTC instant; for
            // example, 0 becomes 1970-01-01T00:00:00Z.
            Text(Instant.ofEpochMilli(message.sentAt).toString(), style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
fun InboxScreen(model: ActivationModel, messages: List<DeviceMessage>, back: () -> Unit) {
    val selected = remember { mutableStateOf<String?>(null) }
    val receiptError = remember { mutableStateOf(false) }
    val attempt = remember { mutableIntStateOf(0) }
    // open is looked up again from the current list on every recomposition. If the selected
    // message leaves the list, the dialog disappears even though selected still holds its id.
    val open = messages.firstOrNull { item -> item.id == selected.value }
    BackHandler(onBack = back)
    // Sends the read receipt for the opened message; a new attempt value retries it.
    LaunchedEffect(open?.id, attempt.intValue) {
        // Clearing the flag first means a retry, or a different message, starts with no leftover
        // error.
        receiptError.value = false
        val current = open ?: return@LaunchedEffect
        // Already-read messages send nothing. Because the effect is keyed on the id rather than
        // the message, a readAt change after a successful receipt does not start it again.
        if (current.readAt == null) {
            try {
                model.readMessage(current.id)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                receiptError.value = true
            }
        }
    }
    LazyColumn(
        Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(bottom = 16.dp)
    ) {
        item { inboxScreenItem(messages, back, model) }
        // Id keys keep each card's identity when the list changes; LazyColumn requires every key
        // to be unique.
        items(messages, key = { item -> item.id }) { message ->
            inboxMessageItem(message, selected)
        }
    }
    // Both dismissing and Close clear selected. This makes open null, which restarts the effect
    // and cancels any receipt still in flight.
    open?.let { message ->
        AlertDialog({ selected.value = null }, {
            TextButton(onClick = { selected.value = null }) { Text("Kapat") }
        }, title = { Text(message.title) }, text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(message.message)
                if (receiptError.value) {
                    Text("Okundu bilgisi gönderilemedi.", color = MaterialTheme.colorScheme.error)
                    // Incrementing attempt changes an effect key, so the receipt is sent again for
                    // the same message.
                    TextButton(onClick = { attempt.intValue += 1 }) { Text("Yeniden dene") }
                }
            }
        })
    }
}

/**
 * Clears the old error, then holds checking true for the whole call. The finally block resets
 * checking after success, failure or cancellation.
 */
private fun checkVersion(
    scope: CoroutineScope,
    model: ActivationModel,
    checking: MutableState<Boolean>,
    error: MutableState<String?>
) {
    scope.launch {
        checking.value = true
        error.value = null
        try {
            model.checkVersion()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error.value = "Sürüm bilgisi alınamadı. Bağlantıyı kontrol edip tekrar deneyin."
        } finally {
            checking.value = false
        }
    }
}

/**
 * Does nothing when release is null or a download is already running. The flag is set before
 * launching, so a second tap before the coroutine starts is ignored.
 */
private fun downloadRelease(
    release: AppRelease?,
    scope: CoroutineScope,
    downloading: MutableState<Boolean>,
    error: MutableState<String?>,
    context: android.content.Context
) {
    release ?: return
    if (downloading.value) return
    downloading.value = true
    error.value = null
    scope.launch {
        try {
            val file = ApkUpdate.download(context, release)
            // The installer intent is started from the given context, and its outcome is not
            // observed here.
            context.startActivity(ApkUpdate.installer(file))
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // Only known APK_* error codes are logged; anything else is reduced to its class name.
            val category = failure.message?.takeIf { it.matches(Regex("APK_[A-Z_]+")) } ?: failure.javaClass.simpleName
            Log.w("RSxtreamUpdate", "Update download failed: $category")
            error.value = "APK indirilemedi veya doğrulanamadı."
        } finally {
            downloading.value = false
        }
    }
}

@Composable
fun VersionScreen(model: ActivationModel, policy: VersionPolicy?, required: Boolean, close: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    val downloading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // A release is offered only when the policy flags an available or required update. A policy
    // with latest set but both flags false yields null and shows "up to date".
    val release = policy?.latest?.takeIf { policy.updateAvailable || policy.updateRequired }
    // Runs on return from the settings screen. The result code is ignored and the install
    // permission is checked again directly.
    val installerPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (context.packageManager.canRequestPackageInstalls()) {
            downloadRelease(release, scope, downloading, error, context)
        } else {
            error.value = "Kurulumu başlatmak için Android ayarlarında RSxtream’e izin verin."
        }
    }
    // Back closes the screen only when the update is optional. When it is required, this handler
    // is disabled and back is left to other handlers.
    BackHandler(enabled = !required, onBack = close)
    // The automatic check on entry runs only for optional updates. In required mode the given
    // policy is shown until the user asks for a re-check.
    LaunchedEffect(required) { if (!required) checkVersion(scope, model, checking, error) }
    Column(
        Modifier.fillMaxWidth().widthIn(max = 560.dp).safeDrawingPadding().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(if (required) "Güncelleme gerekli" else "Uygulama güncellemesi", style = MaterialTheme.typography.headlineSmall)
        Text("Yüklü sürüm ${BuildConfig.VERSION_NAME}")
        if (release != null) {
            Text("Yeni sürüm ${release.versionName}", fontWeight = FontWeight.Bold)
            if (release.notes.isNotBlank()) Text(release.notes)
            Button(
                onClick = {
                    if (context.packageManager.canRequestPackageInstalls()) {
                        downloadRelease(release, scope, downloading, error, context)
                    } else {
                        error.value = null
                        installerPermission.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.fromParts("package", context.packageName, null)))
                    }
                },
                enabled = !downloading.value && !checking.value
            ) { Text("İndir ve Kur") }
        }
        else if (policy != null && !checking.value) Text("Uygulama güncel.")
        // One progress bar covers both the check and the download.
        if (checking.value || downloading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both actions are disabled while either one runs, so these controls never start a
            // check and a download at the same time.
            TextButton(onClick = { checkVersion(scope, model, checking, error) }, enabled = !checking.value && !downloading.value) { Text("Tekrar kontrol et") }
            if (!required) TextButton(onClick = close) { Text("Geri") }
        }
    }
}
