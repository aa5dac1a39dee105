/*
 * Turns subscription, provider and app data into settings cards, each a SettingsCard of labelled
 * values, with the header driving refresh. Dates pass through formatDate, and a null from it falls
 * back to "Bilinmiyor" (unknown), to the raw text, or to no card at all. Remaining time comes from
 * daysLeft against the caller's nowSeconds, so one clock value serves every row.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calroren.rsxtream.device.DeviceSubscription
import java.time.Instant

// The rows of the settings list (AppSettings), each drawn as a SettingsCard.

@Composable
internal fun SettingsHeader(back: () -> Unit, refreshing: Boolean, failed: Boolean, info: SettingsInfo?, refresh: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(back) { BackIcon() }
            Text("Ayarlar", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            // The button is disabled while refreshing, so a second refresh cannot start, and its
            // label shows the progress.
            TextButton(refresh, enabled = !refreshing) { Text(if (refreshing) "Yenileniyor..." else "Yenile") }
        }
        if (refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
        // A failed refresh keeps the last loaded settings on screen.
        if (failed) {
            // With no settings ever loaded, the message says they could not be fetched; with
            // earlier info, it says the values shown are the last ones.
            Text(if (info == null) "Ayarlar alınamadı." else "Ayarlar yenilenemedi; son bilgiler gösteriliyor.", color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
internal fun DarkThemeSetting(model: ActivationModel, darkTheme: Boolean) {
    SettingsCard("Görünüm") {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Koyu tema", Modifier.weight(1f))
            // The switch shows darkTheme as passed in. A flip only calls setDarkTheme, and the
            // switch moves once the caller passes the new value.
            Switch(darkTheme, model::setDarkTheme)
        }
    }
}

@Composable
internal fun UpdateBanner(openUpdate: () -> Unit, updateAvailable: Boolean) {
    SettingsCard("Uygulama") {
        // The version name is the one compiled into the build.
        SettingsValue("Yüklü sürüm", BuildConfig.VERSION_NAME)
        if (updateAvailable) Text("Yeni bir sürüm mevcut.", color = MaterialTheme.colorScheme.primary)
        // The label differs with updateAvailable, but both cases call openUpdate.
        TextButton(openUpdate) { Text(if (updateAvailable) "Güncellemeyi aç" else "Güncellemeleri denetle") }
    }
}

@Composable
internal fun PlanSummary(subscription: DeviceSubscription) {
    SettingsCard("Plan") {
        SettingsValue("Paket", subscription.kind)
        // Only the exact status "ACTIVE" is translated ("Etkin"); any other status shows verbatim.
        SettingsValue("Durum", if (subscription.status == "ACTIVE") "Etkin" else subscription.status)
    }
}

@Composable
internal fun SubscriptionSummary(settings: SettingsInfo) {
    SettingsCard("Abonelik") {
        SettingsValue("Müşteri", settings.subscription.customerId)
        // Null remaining days read "Bilinmiyor"; 12 reads "12 gün".
        SettingsValue("Kalan süre", settings.subscription.panelRemainingDays?.let { "$it gün" } ?: "Bilinmiyor")
    }
}

@Composable
internal fun SubscriptionDetails(settings: SettingsInfo, subscription: DeviceSubscription) {
    SettingsCard("Ayrıntılar") {
        SettingsValue("Bitiş tarihi", formatDate(subscription.panelExpiresAt) ?: "Bilinmiyor")
        // An unparsable server time shows its raw text instead of "unknown".
        SettingsValue("Sunucu tarihi", formatDate(subscription.serverTime) ?: subscription.serverTime)
        // Addresses are joined with commas, and an empty list shows "Yok" (none).
        SettingsValue("Yerel adresler", settings.localIps.joinToString().ifEmpty { "Yok" })
    }
}

/** One provider account; the provider is named by its place in the list. */
@Composable
internal fun ProviderRow(provider: ProviderStatus, settings: SettingsInfo, nowSeconds: Long) {
    // Providers are numbered from 1 by position. indexOf finds the first equal entry, so a
    // provider missing from the list would read 0.
    SettingsCard("Sağlayıcı ${settings.providers.indexOf(provider) + 1}") {
        SettingsValue(
            "Hesap durumu",
            when {
                // The order matters: inactive wins over unlimited, and both are checked before any
                // expiry date.
                provider.inactive -> "Pasif"
                provider.unlimited -> "Süresiz"
                provider.expiresAt == null -> "Bilinmiyor"
                // An expiry equal to now already counts as expired; for example, expiresAt =
                // nowSeconds = 1000 shows "Süresi doldu".
                provider.expiresAt <= nowSeconds -> "Süresi doldu"
                else -> "${formatDate(Instant.ofEpochSecond(provider.expiresAt).toString())} · ${daysLeft(provider.expiresAt, nowSeconds)} gün kaldı"
            },
        )
    }
}

/** Shown only for a recorded provider expiry; an unparsable date shows nothing. */
@Composable
internal fun ExpiryNotice(subscription: DeviceSubscription, nowSeconds: Long) {
    // No card is drawn when the recorded expiry is missing or formatDate cannot read it.
    val date = formatDate(subscription.recordedProviderExpiresAt) ?: return
    // The expiry is parsed again as an ISO instant, so daysLeft gets epoch seconds like the other
    // rows.
    val days = daysLeft(Instant.parse(subscription.recordedProviderExpiresAt).epochSecond, nowSeconds)
    SettingsCard("Sağlayıcı süresi") {
        // Zero or negative days pick the already-expired wording.
        Text(
            if (days > 0) "Sağlayıcı hesabı $date tarihinde sona eriyor; $days gün kaldı." else "Sağlayıcı hesabının süresi $date tarihinde doldu.",
            color = MaterialTheme.colorScheme.error,
        )
    }
}

@Composable
internal fun ParentalSettingsItem(open: () -> Unit) {
    SettingsCard("Ebeveyn denetimi") {
        Text("+18 içerikleri bir PIN ile koruyun.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(open) { Text("Ebeveyn denetimini aç") }
    }
}

@Composable
internal fun ParentalLabel(configured: Boolean) {
    // The label depends on whether a PIN exists: "change PIN" versus "create PIN".
    Text(if (configured) "PIN’i değiştir" else "PIN oluştur")
}

@Composable
internal fun OwnerCodeConfirmLabel(busy: Boolean) {
    // Shows a verifying label while busy.
    Text(if (busy) "Doğrulanıyor..." else "Doğrula")
}
