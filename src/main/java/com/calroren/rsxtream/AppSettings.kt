/*
 * Renders the settings screen as a lazy list built from a SettingsInfo that AppSettings fetches
 * through the model. The list reloads from the header's refresh action and re-reads whenever the
 * model's settings revision changes. When a connected customer opens parental settings, the same
 * composable swaps to ParentalControls, which drives three dialogs through boolean flags: an
 * owner-code check that leads to creating a PIN, a PIN editor, and a PIN entry that opens
 * protected content. All dialog flags are cleared on lifecycle stop, and the owner-code and
 * PIN-entry success callbacks only act while the lifecycle is at least resumed. Small helpers
 * format dates, count remaining days and draw cards and PIN fields.
 */
package com.calroren.rsxtream

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.calroren.rsxtream.device.ApiFailure
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
@Suppress("LongMethod", "LongParameterList")
fun AppSettings(
    model: ActivationModel,
    connectedCustomerId: String?,
    updateAvailable: Boolean,
    lifecycle: Lifecycle,
    openUpdate: () -> Unit,
    openProtected: () -> Unit,
    back: () -> Unit,
) {
    // info stays null until the first successful load, so every list item that depends on it is
    // left out until then.
    var info by remember { mutableStateOf<SettingsInfo?>(null) }
    var failed by remember { mutableStateOf(false) }
    // refreshing and failed are handed to SettingsHeader so it can show progress and an error
    // state.
    var refreshing by remember { mutableStateOf(false) }
    var parentalSettings by remember { mutableStateOf(false) }
    val darkTheme by model.darkTheme.collectAsState()
    val settingsRevision by model.settingsRevision.collectAsState()
    val scope = rememberCoroutineScope()
    // Back first closes the parental screen if it is open, and only otherwise leaves settings.
    BackHandler {
        if (parentalSettings) parentalSettings = false else back()
    }

    // Fetches settings and records the outcome; refresh is passed straight to model.settingsInfo,
    // and refreshing is reset in finally so it clears on success, failure and cancellation alike.
    suspend fun load(refresh: Boolean) {
        refreshing = true
        failed = false
        try {
            info = model.settingsInfo(refresh)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // Picks the first stack frame from the app's own packages so the log points at where
            // the failure arose rather than into library code; when no frame matches, location is
            // null and is logged as "null".
            val location = error.stackTrace
                .firstOrNull { frame ->
                    frame.className.startsWith("com.calroren.")
                }
            // The log line carries the exception class and, for ApiFailure, its status; for any
            // other error that slot is empty.
            Log.w(
                "RSxtreamSettings",
                "Settings request failed: ${error.javaClass.simpleName} ${(error as? ApiFailure)?.status ?: ""} at $location",
            )
            failed = true
        } finally {
            refreshing = false
        }
    }

    // Without a connected customer, a forced refresh runs on first composition and again whenever
    // the id becomes null.
    LaunchedEffect(connectedCustomerId) {
        if (connectedCustomerId == null) {
            load(true)
        }
    }
    // With a customer, settings are re-read without a forced refresh each time the id or the
    // model's settings revision changes, so a revision bump made elsewhere updates this screen.
    LaunchedEffect(connectedCustomerId, settingsRevision) {
        if (connectedCustomerId != null) info = model.settingsInfo(refresh = false)
    }
    // The parental screen replaces the whole list, and it needs a customer id, so the flag alone
    // shows nothing while disconnected.
    if (parentalSettings && connectedCustomerId != null) {
        ParentalControls(
            model,
            connectedCustomerId,
            lifecycle,
            openProtected,
        ) { parentalSettings = false }
        // The early return skips the list, so the list and the parental screen are never shown
        // together.
        return
    }
    LazyColumn(
        Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header's refresh launches in the remembered scope, so the load is cancelled when
        // AppSettings leaves the composition.
        item {
            SettingsHeader(
                back,
                refreshing,
                failed,
                info,
            ) { scope.launch { load(true) } }
        }
        item { DarkThemeSetting(model, darkTheme) }
        item { UpdateBanner(openUpdate, updateAvailable) }
        // The plan summary is added only once settings have loaded.
        info?.subscription?.let { item { PlanSummary(it) } }
        info?.let { settings ->
            val subscription = settings.subscription
            item { SubscriptionSummary(settings) }
            item { SubscriptionDetails(settings, subscription) }
            // This is the reference time for provider rows and the expiry notice. It takes the
            // later of the server time and the device clock, so a clock set back cannot lengthen a
            // remaining period, and an unparsable server time counts as 0 so the device clock
            // wins. For example, server 1700000000 and device 1699990000 give 1700000000.
            val nowSeconds =
                maxOf(
                    runCatching {
                        Instant.parse(subscription.serverTime).epochSecond
                    }.getOrDefault(0L),
                    Instant.now().epochSecond,
                )
            // Rows are keyed by provider id so they keep their state when the list reorders;
            // LazyColumn rejects duplicate keys.
            itemsIndexed(
                settings.providers,
                key = { _, provider -> provider.id },
            ) { _, provider ->
                ProviderRow(provider, settings, nowSeconds)
            }
            // The expiry notice appears only when a recorded provider expiry exists.
            if (subscription.recordedProviderExpiresAt != null) {
                item { ExpiryNotice(subscription, nowSeconds) }
            }
        }
        // The entry to parental settings is offered only to a connected customer.
        connectedCustomerId?.let { item { ParentalSettingsItem { parentalSettings = true } } }
    }
}

@Composable
@Suppress("LongParameterList")
private fun ParentalControls(
    model: ActivationModel,
    customerId: String,
    lifecycle: Lifecycle,
    openProtected: () -> Unit,
    back: () -> Unit,
) {
    // Holds whether a PIN exists for this customer. It is recomputed when the id changes and set
    // to true after a successful edit without asking the store again.
    var configured by remember(customerId) { mutableStateOf(model.adultPin.isSet(customerId)) }
    var editPin by remember { mutableStateOf(false) }
    var openPin by remember { mutableStateOf(false) }
    var verifyOwner by remember { mutableStateOf(false) }
    // On ON_STOP all three dialogs close, so returning to the app never lands on a half-filled
    // prompt. The observer is removed on dispose or when a different lifecycle is passed.
    DisposableEffect(lifecycle) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) {
                    openPin = false
                    editPin = false
                    verifyOwner = false
                }
            }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(back) { BackIcon() }
            Text(
                "Ebeveyn denetimi",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        SettingsCard("Korumalı kitaplık") {
            // Without a PIN the protected library cannot be opened, so only the setup path is
            // offered.
            if (configured) {
                Button({ openPin = true }) { Text("Kitaplığı aç") }
            } else {
                Text("Kitaplığı açmak için önce bir ebeveyn PIN’i oluşturun.")
            }
            TextButton(
                {
                    // A first PIN requires owner verification, while an existing PIN is changed
                    // through the editor, which asks for the current one.
                    if (configured) editPin = true else verifyOwner = true
                },
            ) { ParentalLabel(configured) }
        }
    }
    // Owner success moves on to the PIN editor only if this prompt is still flagged open and the
    // screen is resumed. A result that arrives after a stop has cleared the flags, or while in the
    // background, is dropped.
    if (verifyOwner) {
        OwnerCodePrompt(
            model,
            { verifyOwner = false },
            { if (verifyOwner && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                verifyOwner = false
                editPin = true
            } },
        )
    }
    // In editing mode PinPrompt creates or changes the PIN, and success marks configured so the
    // open button appears.
    if (editPin) {
        PinPrompt(
            model.adultPin,
            customerId,
            editing = true,
            onDismiss = { editPin = false },
            onSuccess = {
                configured = true
                editPin = false
            },
        )
    }
    // Opening protected content is guarded like owner confirmation, so a late PIN check cannot
    // navigate while stopped.
    if (openPin) {
        PinPrompt(
            model.adultPin,
            customerId,
            editing = false,
            onDismiss = { openPin = false },
            onSuccess = {
                if (openPin && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    openPin = false
                    openProtected()
                }
            },
        )
    }
}

/**
 * Dialog that checks an owner code through model.verifyOwnerCode and calls confirmed on success.
 * Dismissal is left to the caller, which removes the dialog from the composition.
 */
@Composable
private fun OwnerCodePrompt(
    model: ActivationModel,
    dismiss: () -> Unit,
    confirmed: () -> Unit,
) {
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // verification holds the running check, and busy is derived from it to disable the field and
    // the button while the check is active.
    var verification by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val busy = verification?.isActive == true
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            Button(
                onClick = {
                    error = null
                    verification =
                        scope.launch {
                            // Success also requires the stored job to still be active; a false
                            // result or an inactive job shows the error text instead.
                            if (
                                model.verifyOwnerCode(code) &&
                                verification?.isActive == true
                            ) {
                                confirmed()
                            } else {
                                error = "Müşteri kodu doğrulanamadı."
                            }
                            // Clearing the job re-enables input for another try.
                            verification = null
                        }
                },
                enabled = !busy && code.length == 8,
            ) { OwnerCodeConfirmLabel(busy) }
        },
        dismissButton = { TextButton(dismiss) { Text("İptal") } },
        title = { Text("Müşteri doğrulaması") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("İlk ebeveyn PIN’ini oluşturmak için 8 haneli müşteri kodunu girin.")
                OutlinedTextField(
                    code,
                    { code = it.filter { c -> c in '0'..'9' }.take(8) },
                    enabled = !busy,
                    label = { Text("Müşteri kodu") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                        ),
                )
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}

/**
 * Draws a rounded card in the surface-variant color, with a bold title followed by the caller's
 * column content spaced 7dp apart.
 */
@Composable
internal fun SettingsCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            Modifier.padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            content()
        }
    }
}

/**
 * Emits the label above the value as two Texts with no layout of their own, so they stack only
 * when called inside a Column such as SettingsCard's.
 */
@Composable
internal fun SettingsValue(
    label: String,
    value: String,
) {
    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    Text(
        value,
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * The formatter uses the device's time zone, so an instant near UTC midnight can show as the
 * neighbouring day.
 */
private val formatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault())

/**
 * Returns null for null input or for any string Instant.parse rejects, such as a date with no time
 * part, so callers get null rather than an exception.
 */
internal fun formatDate(value: String?): String? =
    value?.let {
        runCatching { formatter.format(Instant.parse(it)) }.getOrNull()
    }

// Whole days remaining, rounding a partial day up.
internal fun daysLeft(
    expiry: Long,
    now: Long,
) = ((expiry - now).coerceAtLeast(0) + 86399) / 86400

/**
 * Dialog to enter, create or change the adult PIN for one customer. The confirm logic lives in
 * PinPromptConfirm, which receives the field values and writes busy and error back through the two
 * setters.
 */
@Composable
fun PinPrompt(
    store: AdultPinStore,
    customer: String,
    editing: Boolean,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
) {
    // configured is read once per customer, so the form keeps its shape while open even if the
    // store changes underneath.
    val configured = remember(customer) { store.isSet(customer) }
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember {
        mutableStateOf<String?>(null)
    }
    val scope = rememberCoroutineScope()
    // Outside taps and back are ignored while busy, and the dismiss button is disabled for the
    // same reason.
    AlertDialog(onDismissRequest = { if (!busy) onDismiss() }, confirmButton = {
        PinPromptConfirm(
            editing,
            configured,
            scope,
            store,
            customer,
            onSuccess,
            busy,
            current,
            next,
            repeat,
            { busy = it },
            { error = it },
        )
    }, dismissButton = {
        TextButton(
            onClick = onDismiss,
            enabled = !busy,
        ) { Text("İptal") }
    }, title = {
        Text(
            when {
                // Editing with an existing PIN means change, and editing without one means create;
                // otherwise the dialog is plain entry.
                editing && configured -> "PIN değiştir"
                editing -> "PIN oluştur"
                else -> "Ebeveyn PIN’i"
            },
        )
    }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The current PIN field is shown for plain entry and for changing, but not for first
            // creation, where there is nothing to check.
            if (!editing || configured) {
                PinInput(if (editing) "Mevcut PIN" else "PIN", current, {
                    current = it
                }, !busy)
            }
            // The new PIN and its repeat appear only in editing mode; comparing them is left to
            // PinPromptConfirm.
            if (editing) {
                PinInput("Yeni PIN", next, { next = it }, !busy)
                PinInput("Yeni PIN tekrar", repeat, { repeat = it }, !busy)
            }
            error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    })
}

/**
 * The PIN field keeps only digits, at most six, so pasting "12-34-5678" yields "123456".
 */
@Composable
private fun PinInput(
    label: String,
    value: String,
    update: (String) -> Unit,
    enabled: Boolean,
) = OutlinedTextField(
    value,
    {
        update(it.filter { c -> c in '0'..'9' }.take(6))
    },
    Modifier.fillMaxWidth(),
    enabled = enabled,
    label = { Text(label) },
    singleLine = true,
    visualTransformation = PasswordVisualTransformation(),
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
)
