/*
 * Follows the seeded customer's two panel messages through the inbox: the unread badge, and
 * delivery receipts sent before the inbox is opened. It also covers a read receipt that fails once
 * and is retried, and read-all. receipts maps each message title to whether the named receipt
 * field is set in the panel state. Each step can then wait for the panel to catch up with the
 * screen.
 */
package com.calroren.rsxtream

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.calroren.rsxtream.stubs.StandIns
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test

/** Inbox: the panel's messages with an unread badge, delivered and read receipts (with a retry), read all. */
class InboxJobTest : AppTest() {
    /** The panel's receipt times ([field]) of the seeded customer's messages, by title. */
    private fun receipts(field: String) = StandIns.state()["messages"]!!.jsonArray.map { it.jsonObject }
        .filter { it["customerId"]!!.jsonPrimitive.content == "cus-1001" }
        .associate { it["title"]!!.jsonPrimitive.content to (it[field] != JsonNull) }

    /**
     * A 15-second wait for conditions that read panel state as well as the screen.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000, condition)

    @Test
    fun messagesAreListedWithTheirBadgeAndReceipts() {
        activate()
        // The inbox icon shows the unread count, 2, as text on the node carrying its description.
        waitFor { compose.onAllNodes(hasContentDescription("Gelen kutusu") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        waitFor { receipts("deliveredAt") == mapOf("Hoş geldiniz" to true, "Bakım duyurusu" to true) }
        compose.onNodeWithContentDescription("Gelen kutusu").performClick()
        waitForText("Bakım duyurusu")
        StandIns.panel("500", "/read")
        compose.onNodeWithText("Hoş geldiniz").performClick()
        waitForText("Okundu bilgisi gönderilemedi.")
        StandIns.panel("ok")
        compose.onNodeWithText("Yeniden dene").performClick()
        waitFor { compose.onAllNodes(hasText("Okundu bilgisi gönderilemedi.")).fetchSemanticsNodes().isEmpty() }
        // Only the opened message is marked read; the other still has no readAt.
        waitFor { receipts("readAt") == mapOf("Hoş geldiniz" to true, "Bakım duyurusu" to false) }
        compose.onNodeWithText("Kapat").performClick()
        // Read-all marks the rest. Afterwards no "Yeni" label remains, and with nothing unread the
        // button is disabled.
        compose.onNodeWithText("Tümünü oku").performClick()
        waitFor { receipts("readAt").values.all { it } }
        waitFor { compose.onAllNodes(hasText("Yeni")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Tümünü oku").assertIsNotEnabled()
        compose.onNodeWithText("←").performClick()
        // Back on the library, the badge showing 2 is gone.
        waitFor { compose.onAllNodes(hasContentDescription("Gelen kutusu") and hasText("2")).fetchSemanticsNodes().isEmpty() }
    }
}
