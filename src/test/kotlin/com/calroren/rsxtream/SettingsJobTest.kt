/*
 * Drives the settings screen from a notice shown before the library loads to the connected account
 * view. The panel's "config" answer starts as "403", so activation ends on a notice offering
 * "Sunucu ayarları"; after settings and a retry the library appears. The test then checks that the
 * theme setting survives a restart and that a failed refresh keeps the last data with a message.
 * It also checks the update check, and the account and provider details further down the list.
 */
package com.calroren.rsxtream

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.calroren.rsxtream.stubs.StandIns
import org.junit.Test

/** Settings: opened from a notice without a customer, then connected: account, providers, theme, refresh, update. */
class SettingsJobTest : AppTest() {
    /**
     * Substring matching finds labels that have more text around them.
     */
    private fun click(text: String) = compose.onNodeWithText(text, substring = true).performClick()

    private fun gone(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * Waits for some toggleable node in the off state.
     */
    private fun darkThemeOff() = compose.waitUntil(5_000) {
        compose.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun settingsShowTheAccountKeepTheThemeRefreshAndOfferTheUpdate() {
        StandIns.panel("403", "config")
        activate(shown = "Sunucu ayarları")
        StandIns.panel("ok")
        click("Sunucu ayarları")
        waitForText("PREMIUM")
        compose.onNodeWithContentDescription("Geri").performClick()
        click("Yeniden dene")
        waitForText("Canlı TV")

        compose.onNodeWithContentDescription("Ayarlar").performClick()
        listOf("PREMIUM", "Etkin").forEach { waitForText(it) }
        // onNode needs a single match, so this is the screen's only toggle.
        compose.onNode(isToggleable()).performClick()
        darkThemeOff()
        // After a restart with a new view model, the switch must still be off.
        restart()
        waitForText("Koyu tema")
        darkThemeOff()
        // With "subscription" answering "5xx", a refresh keeps the last information and says so.
        // Back on "ok", a second refresh clears the message.
        StandIns.panel("5xx", "subscription")
        click("Yenile")
        waitForText("Ayarlar yenilenemedi; son bilgiler gösteriliyor.")
        StandIns.panel("ok")
        click("Yenile")
        gone("Ayarlar yenilenemedi; son bilgiler gösteriliyor.")
        click("Güncellemeleri denetle")
        waitForText("Uygulama güncel.")
        click("Geri")
        // scrollTo fails the test if a text is not reached within twelve half-page swipes.
        listOf("30 gün", "Yerel adresler", "Sağlayıcı 1").forEach(::scrollTo)
        waitForText("60 gün kaldı")
        scrollTo("Sağlayıcı 2")
        waitForText("Bilinmiyor")
        // The subscription's end notice is the last item checked, further down the list.
        scrollTo("sona eriyor; 5 gün kaldı.")
    }
}
