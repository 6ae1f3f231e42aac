package com.dalrefen.esl

import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Drives Compose screens under Robolectric through their semantics, as a user would. */
@OptIn(ExperimentalComposeUiApi::class)
object Ui {
    private val roots = mutableListOf<ViewRootForTest>()

    fun install() {
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    /** Runs what is due on the main thread, then lays out (Compose lays out when it draws). */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every node on screen, dialogs included, in order. */
    private fun nodes(): List<SemanticsNode> {
        idle()
        return roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    fun texts() = nodes().flatMap { it.texts() }

    private fun node(text: String, last: Boolean): SemanticsNode {
        val nodes = nodes().filter { text in it.texts() }
        return (if (last) nodes.lastOrNull() else nodes.firstOrNull()) ?: throw AssertionError("no '$text' in ${texts()}")
    }

    /** Clicks the first node showing [text], or the last one (a button that repeats a tab's title). */
    fun click(text: String, last: Boolean = false) {
        node(text, last).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Types [value] into the field labelled or holding [text]. */
    fun type(text: String, value: String) {
        node(text, false).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    /** Waits, running the main thread, until [what] gives a value, and returns it. */
    fun <T> until(what: () -> T?): T {
        repeat(400) {
            what()?.let { return it }
            idle()
            Thread.sleep(25)
        }
        throw AssertionError("timed out; on screen: ${texts()}")
    }

    /** Waits for a text on screen that contains [part] and returns it. */
    fun waitFor(part: String) = until { texts().firstOrNull { part in it } }
}
