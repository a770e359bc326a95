package com.example.ui.screens

import android.content.ContextWrapper
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.example.AppDriver
import com.example.ui.viewmodel.InspectionViewModel
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Compose probe shared by the editor and settings tests: an activity, the app's view model, and
 * the semantics tree read through the window's compose root.
 */
abstract class ScreenProbe {
    protected val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    protected val vm = InspectionViewModel(activity.application)

    /** The compose roots of the activity and of a dialog it shows. */
    protected fun roots(): List<ViewRootForTest> {
        // Only a dialog this test's activity shows: the latest one may be left from an earlier test.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { d ->
            d.isShowing && generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }
        }
        return listOfNotNull(AppDriver.root(activity.window.decorView), dialog?.window?.decorView?.let(AppDriver::root))
    }

    /**
     * Lets the main looper run out before the next test: Robolectric drops what is left queued,
     * and Compose's dispatcher (kept for the whole class) would wait on a dropped message for ever.
     */
    @After
    fun drainMainLooper() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Runs the main looper and frames until [cond] holds. */
    @OptIn(ExperimentalComposeUiApi::class)
    protected fun waitFor(what: String, cond: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            roots().forEach { it.measureAndLayoutForTest() }
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what; on screen: ${texts()}")
    }

    protected fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + children.flatMap { it.texts() }

    protected open fun texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    /** The node tagged [key], else the clickable node whose own subtree shows the text [key]. */
    private fun node(key: String, action: Boolean = true): SemanticsNode {
        val all = nodes()
        return all.firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == key }
            ?: all.lastOrNull { (!action || SemanticsActions.OnClick in it.config) && key in it.texts() }
            ?: error("no node $key")
    }

    protected fun click(key: String) = waitFor("a click on $key") {
        runCatching { node(key).config[SemanticsActions.OnClick].action!!.invoke() }.isSuccess
    }

    protected fun type(tagOrLabel: String, text: String) = waitFor("typing into $tagOrLabel") {
        runCatching {
            nodes().last { SemanticsActions.SetText in it.config && (it.config.getOrNull(SemanticsProperties.TestTag) == tagOrLabel || tagOrLabel in it.texts()) }
                .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        }.isSuccess
    }
}
