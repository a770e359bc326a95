package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Drives the app under Robolectric for the start command and the tests: starts MainActivity as a
 * launcher does, lets time pass, reads the texts of the Compose screen, clicks by label and
 * writes a PNG of the window.
 */
object AppDriver {
    /** A phone-sized display (CameraX needs one larger than Robolectric's default). */
    const val PHONE = "w360dp-h640dp-xxhdpi"

    /** Starts MainActivity and lets the splash play out, then the silent sign-in try after it. */
    fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { "indigps_splash_overlay" !in testTags(controller.get()) }
        settle()
        return controller
    }

    /**
     * Runs the main looper for about [ms] of real time. Coroutine delays outside the main looper's
     * clock (kotlinx's default timer thread) and background work need real time to pass.
     */
    fun settle(ms: Long = 600) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
    }

    /** Steps the main looper until [done] holds (at most about 10 s). */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            step()
        }
    }

    /**
     * Lets the main looper run out after a test: Robolectric drops what is left queued, and
     * Compose's dispatcher (one for the process) would then wait on a dropped message for ever.
     */
    fun drain() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }

    /** The Compose root in the view tree of [v]. */
    fun root(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }

    /** The semantics nodes of the activity's window and of a dialog shown over it. */
    private fun nodes(activity: ComponentActivity, merged: Boolean): List<SemanticsNode> {
        val windows = listOfNotNull(activity.window, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window)
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        for (w in windows) {
            val owner = root(w.decorView)?.semanticsOwner ?: continue
            walk(if (merged) owner.rootSemanticsNode else owner.unmergedRootSemanticsNode)
        }
        return all
    }

    private fun testTags(activity: ComponentActivity) =
        nodes(activity, false).mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }

    /** Every text on screen, in drawing order. */
    fun texts(activity: ComponentActivity): List<String> =
        nodes(activity, false).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the clickable element that shows [label], then lets the app react. */
    fun click(activity: ComponentActivity, label: String) {
        // The last match wins, so a dialog's button is found before the screen's behind it.
        val node = nodes(activity, true).last { n ->
            SemanticsActions.OnClick in n.config &&
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Clicks the element with the test tag [tag], then lets the app react. */
    fun clickTag(activity: ComponentActivity, tag: String) {
        val node = nodes(activity, true).last { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Draws the window into [file] as a PNG. */
    fun savePng(activity: ComponentActivity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
