package com.calroren.rsxtream

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.calroren.rsxtream.stubs.StandIns
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Base of the job tests: MainActivity started on the stand-ins (fresh panel data per test), driven through its screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
abstract class AppTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandIns.rule()).around(compose)

    fun waitForText(text: String, timeoutMs: Long = 15_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    }

    /** Enters [code] on the activation card and waits for the library. */
    fun activate(code: String = StandIns.CUSTOMER_CODE, shown: String = "Canlı TV") {
        waitForText("Aktivasyon kodu")
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("Etkinleştir").performClick()
        waitForText(shown)
    }
}
