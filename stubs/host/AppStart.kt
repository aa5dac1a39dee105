package com.calroren.rsxtream.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.calroren.rsxtream.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, standing in for launching the app on a device: starts the stand-ins, launches
 * MainActivity under Robolectric, lets it run for `rsxtream.start.seconds` (8) seconds of real
 * time, prints the texts on screen whenever they change, and saves target/start.png. With
 * `-Drsxtream.start.code=12345678` it types that customer code and presses the button after it.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        StandIns.start()
        println("Stand-ins at ${StandIns.origin}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var code = System.getProperty("rsxtream.start.code")?.takeIf { it.isNotBlank() }
        val begun = System.currentTimeMillis()
        val end = begun + (System.getProperty("rsxtream.start.seconds")?.toLongOrNull() ?: 8L) * 1000
        var shown = emptyList<String>()
        while (System.currentTimeMillis() < end) {
            idle(50)
            Thread.sleep(50)
            val texts = roots().flatMap { texts(it) }
            if (texts != shown) {
                shown = texts
                println("--- Screen at ${"%.1f".format((System.currentTimeMillis() - begun) / 1000.0)} s:")
                texts.forEach { println("  $it") }
            }
            if (code != null && enter(code)) code = null
        }
        val file = File("target/start.png")
        screenshot(activity.window.decorView, file)
        println("Screenshot: ${file.absolutePath}")
    }

    /**
     * Runs the main looper's due work over [millis] of its clock, then lays out the Compose views,
     * which a device does when it draws a frame and Robolectric never draws.
     */
    private fun idle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        roots().flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
    }

    /** Every window's view, the activity's first, then dialogs. */
    private fun roots(): List<View> =
        WindowManagerGlobal.getInstance().viewRootNames.mapNotNull { WindowManagerGlobal.getInstance().getRootView(it) }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(root: View): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return composeRoots(root).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun texts(root: View): List<String> = nodes(root).mapNotNull { node ->
        val config = node.config
        listOfNotNull(
            config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        ).joinToString(" ").ifEmpty { null }
    }

    /** Types the code into the first text field and clicks the first enabled clickable after it. */
    private fun enter(code: String): Boolean {
        val nodes = roots().flatMap(::nodes)
        val field = nodes.indexOfFirst { it.config.getOrNull(SemanticsActions.SetText) != null }
        if (field < 0) return false
        nodes[field].config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        nodes[field].config[SemanticsActions.SetText].action?.invoke(AnnotatedString(code))
        idle(100)
        val button = roots().flatMap(::nodes).drop(field + 1).firstOrNull {
            it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.Disabled) == null
        } ?: return false
        println("--- Entering customer code $code")
        button.config[SemanticsActions.OnClick].action?.invoke()
        return true
    }

    private fun screenshot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots().forEach { root ->
            val at = IntArray(2).also(root::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
