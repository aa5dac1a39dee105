/*
 * Walks the parental controls end to end in a narrow window. It covers the owner check with a
 * customer code, creating and changing the PIN, opening the protected library, and the lock after
 * repeated wrong PINs. type replaces the text of the field with a matching label, and click
 * presses a text node. openParental goes from the library through settings to the parental screen.
 * Right and wrong PINs are told apart by the message shown after each entry.
 */
package com.calroren.rsxtream

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.calroren.rsxtream.stubs.StandIns
import org.junit.Test
import org.robolectric.annotation.Config

/** Parental controls from settings: owner check, PIN create/change, the +18 library, lockout. */
// A text field in a dialog never idles under Robolectric on windows wider than 320dp (robolectric#8460).
@Config(qualifiers = "w320dp-h640dp")
class ParentalJobTest : AppTest() {
    /**
     * Matches the editable node that also carries the label, since several PIN fields can be on
     * screen at once.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun openParental() {
        compose.onNodeWithContentDescription("Ayarlar").performClick()
        waitForText("PREMIUM")
        // The parental entry is further down the settings list, so it is scrolled into view before
        // the click.
        scrollTo("Ebeveyn denetimini aç")
        click("Ebeveyn denetimini aç")
        waitForText("Korumalı kitaplık")
    }

    /**
     * Each entry waits for its expected text, so the next entry starts only after the previous
     * answer is shown.
     */
    private fun enterPin(pin: String, shown: String) {
        type("PIN", pin)
        click("Aç")
        waitForText(shown)
    }

    @Test
    fun ownerCheckCreatesAPinThatOpensTheAdultLibraryAndFiveWrongPinsLock() {
        activate()
        openParental()
        click("PIN oluştur")
        type("Müşteri kodu", StandIns.INACTIVE_CUSTOMER_CODE)
        click("Doğrula")
        // An inactive customer's code fails the owner check; the correct code then passes it.
        waitForText("Müşteri kodu doğrulanamadı.")
        type("Müşteri kodu", StandIns.CUSTOMER_CODE)
        click("Doğrula")
        waitForText("Yeni PIN tekrar")
        type("Yeni PIN", "111111")
        type("Yeni PIN tekrar", "111111")
        click("Oluştur")
        waitForText("PIN’i değiştir")
        click("PIN’i değiştir")
        type("Mevcut PIN", "111111")
        type("Yeni PIN", "123456")
        type("Yeni PIN tekrar", "123456")
        click("Değiştir")
        // The change dialog has closed once its "Mevcut PIN" field is gone.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Mevcut PIN")).fetchSemanticsNodes().isEmpty() }
        click("Kitaplığı aç")
        // The old PIN is refused after the change and the new one opens the +18 library. That
        // correct entry resets the count, so later only the fifth wrong PIN locks.
        enterPin("111111", "PIN yanlış.")
        enterPin("123456", "+18 İçerikler")
        listOf("Gece Kanalı", "Yasak Oda").forEach { waitForText(it) }
        click("Kitaplığı kilitle")
        openParental()
        click("Kitaplığı aç")
        repeat(4) { enterPin("000000", "PIN yanlış.") }
        enterPin("000000", "Çok fazla hatalı deneme.")
        // While locked, even the correct PIN shows the lockout message.
        enterPin("123456", "Çok fazla hatalı deneme.")
    }
}
