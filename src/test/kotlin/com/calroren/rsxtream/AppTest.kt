package com.calroren.rsxtream

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.calroren.rsxtream.stubs.StandIns
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import java.time.Duration
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Base of the job tests: MainActivity started on the stand-ins (fresh panel data per test), driven through its screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
abstract class AppTest {
    val compose = createAndroidComposeRule<MainActivity>(effectContext())

    /**
     * The rule's effect context: StandardTestDispatcher resumes Compose's collectors on the test's thread, where the
     * rule's unconfined default recomposes on the IO thread that set the model's state and may fail with "multithreaded
     * access to SnapshotStateObserver". Shown texts then change only once the clock moves (waitUntil), and an endless
     * animation can keep waitForIdle from returning.
     */
    open fun effectContext(): CoroutineContext = StandardTestDispatcher()

    init {
        // The view model factory keeps the first test's Application in a static; each test has its own (its files).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandIns.rule()).around(compose)

    fun waitForText(text: String, timeoutMs: Long = 15_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    }

    /** Swipes the screen's list up, half a page at a time, until [text] is on screen (performScrollToNode spins when effects are queued). */
    fun scrollTo(text: String) {
        val shown = androidx.compose.ui.test.hasText(text, substring = true)
        repeat(12) {
            val node = compose.onAllNodes(shown).fetchSemanticsNodes().firstOrNull()
            val list = compose.onNode(androidx.compose.ui.test.hasScrollAction())
            if (node != null && node.boundsInRoot.bottom <= list.fetchSemanticsNode().boundsInRoot.bottom) return
            list.performTouchInput { swipeUp(centerY + height / 4, centerY - height / 4) }
            compose.mainClock.advanceTimeBy(500)
        }
        throw AssertionError("$text not found in the list")
    }

    /** Enters [code] on the activation card and waits for the library. */
    fun activate(code: String = StandIns.CUSTOMER_CODE, shown: String = "Canlı TV") {
        waitForText("Aktivasyon kodu")
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("Etkinleştir").performClick()
        waitForText(shown)
    }

    /** The activity's view model. */
    val model: ActivationModel get() = ViewModelProvider(compose.activity)[ActivationModel::class.java]

    /** The app starts again on its stored state (a new view model), [after] this much time on the device's clock. */
    fun restart(after: Duration = Duration.ZERO) {
        val scenario = compose.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.onActivity { it.viewModelStore.clear() }
        ShadowSystemClock.advanceBy(after)
        scenario.recreate()
        scenario.moveToState(Lifecycle.State.RESUMED)
    }
}
