/*
 * Picks the one screen that fills the window from shared Compose state, then may lay a single
 * dialog over it. A required update beats everything, then the inbox, then settings, then the
 * per-customer media home; the activation card is the fallback. The mutable flags passed in are
 * read for routing and also written by callbacks, so child screens navigate by flipping them.
 * After the main screen comes either an optional-update prompt or the first queued command
 * message, never both.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.calroren.rsxtream.device.CommandMessage
import com.calroren.rsxtream.device.DeviceMessage
import com.calroren.rsxtream.device.VersionPolicy

class ActivationContent(
    private val model: ActivationModel, private val activity: MainActivity,
    private val holder: SaveableStateHolder, private val seenUpdate: MutableState<Int>,
    private val screen: State<ActivationScreen>,
    private val version: State<VersionPolicy?>, private val update: MutableState<Boolean>,
    private val notifications: MutableState<Boolean>, private val inbox: State<List<DeviceMessage>>,
    private val settings: MutableState<Boolean>, private val protectedLibrary: MutableState<Boolean>,
    private val messages: State<List<CommandMessage>>,
) : @Composable () -> Unit {
    /**
     * Every branch reads state objects, so changing any flag or list recomposes this and re-routes
     * the screen.
     */
    @Composable override fun invoke() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val current = screen.value; val policy = version.value
            // Both conditions must hold: a policy that flags an update but has no latest release
            // falls through to normal routing.
            val required = policy?.updateRequired == true && policy.latest != null
            when {
                // The close callback only clears update.value, so a required update keeps this
                // screen up because required is recomputed each pass.
                required || update.value -> VersionScreen(model, policy, required) { update.value = false }
                notifications.value && current is ActivationScreen.Connected ->
                    InboxScreen(model, inbox.value) { notifications.value = false }
                // A Notice reaches settings only when settingsAvailable is set, and then
                // customerId is passed as null because the safe cast fails.
                settings.value && (current is ActivationScreen.Connected || (current is ActivationScreen.Notice && current.settingsAvailable)) ->
                    AppSettings(
                        model, (current as? ActivationScreen.Connected)?.customerId,
                        version.value?.updateAvailable == true, activity.lifecycle, { update.value = true },
                        { protectedLibrary.value = true; settings.value = false },
                    ) { settings.value = false }
                // Keyed per customer so each one keeps its own saved state
                current is ActivationScreen.Connected -> key(current.customerId) {
                    holder.SaveableStateProvider(current.customerId) {
                        // The trailing parentheses invoke the content object straight away inside
                        // the provider.
                        MediaHomeContent(current, activity, model, inbox, protectedLibrary, notifications, settings)()
                    }
                }
                else -> Box(Modifier.safeDrawingPadding(), contentAlignment = Alignment.Center) {
                    // The last lambda sets settings.value, which routes to AppSettings only if the
                    // screen is Connected or a Notice with settings available.
                    ActivationCard(current, ActivationRetry(model), SubmitCustomerCode(model)) { settings.value = true }
                }
            }
            // The optional release is null whenever the update is required, since VersionScreen
            // already covers that case.
            val available = policy?.takeIf { it.updateAvailable && !required }?.latest
            // Example: with seenUpdate at 5 and latest versionCode 6, the prompt shows;
            // dismissing, skipping or installing stores 6, hiding it until a code above 6 arrives.
            if (!update.value && current is ActivationScreen.Connected && available != null && available.versionCode > seenUpdate.value) {
                AlertDialog(
                    { seenUpdate.value = available.versionCode },
                    confirmButton = {
                        Button({ seenUpdate.value = available.versionCode; update.value = true }) { Text(BuildConfig.UI_LABEL_INSTALL_UPDATE) }
                    },
                    dismissButton = {
                        TextButton({ seenUpdate.value = available.versionCode }) {
                            Text(BuildConfig.UI_LABEL_SKIP_UPDATE)
                        }
                    },
                    title = { Text(BuildConfig.UI_LABEL_UPDATE_AVAILABLE_TITLE) },
                    text = {
                        Text(BuildConfig.UI_UPDATE_AVAILABLE_PREFIX + available.versionName + BuildConfig.UI_UPDATE_AVAILABLE_SUFFIX)
                    },
                )
            } else if (!required && current is ActivationScreen.Connected)
                // Only the head of the list is shown; both the OK button and dismissal call
                // model.dismissMessage.
                messages.value.firstOrNull()?.let {
                    AlertDialog(
                        model::dismissMessage,
                        confirmButton = {
                            Button(model::dismissMessage) { Text(BuildConfig.UI_LABEL_OK) }
                        },
                        title = { Text(it.title) }, text = { Text(it.text) },
                    )
                }
        }
    }
}
