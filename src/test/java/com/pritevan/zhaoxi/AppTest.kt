package com.pritevan.zhaoxi

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.pritevan.zhaoxi.ui.AppModel
import java.time.LocalDate
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.Backend
import standin.Speech

/** The app from MainActivity, pointed at the backend and speech stand-ins on this machine. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    val backend = Backend()
    val speech = Speech(backend.speechTokens)

    init {
        System.setProperty("zhaoxi.api", backend.start())
        System.setProperty("zhaoxi.nls", speech.start())
        // AndroidViewModelFactory keeps the first test's Application in a static; each test's app
        // model must get its own (and so its own preferences).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        ShadowToast.reset()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val model: AppModel get() = ViewModelProvider(rule.activity)[AppModel::class.java]

    @After
    fun stopStandIns() {
        backend.stop()
        speech.stop()
    }

    fun waitFor(text: String, timeout: Long = 10_000) = try {
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("no $text in " + rule.onRoot().printToString(Int.MAX_VALUE), e)
    }

    fun waitGone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** Waits for [condition], running the main looper's posts (replies reach the UI there). */
    fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }

    /** Waits for a toast shown since the last tap. */
    fun waitToast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    /** Waits out the model's work: a call chain such as refresh runs its replies through the main looper. */
    fun waitIdle() = repeat(5) {
        until { !model.busy }
        Thread.sleep(50)
    }

    fun tap(text: String): SemanticsNodeInteraction {
        waitFor(text)
        val node = rule.onAllNodesWithText(text, substring = true).onLast()
        // Cards low on a scrolling page are brought into view first; other nodes have no scroller.
        runCatching { node.performScrollTo() }
        ShadowToast.reset()
        return node.performClick()
    }

    fun tapIcon(description: String) {
        ShadowToast.reset()
        rule.onAllNodesWithContentDescription(description).onLast().performClick()
    }

    /** Types into the text field that shows [hint] or already holds [hint]. */
    fun type(hint: String, text: String) =
        rule.onNode(hasSetTextAction() and (hasText(hint, substring = true))).performTextReplacement(text)

    /** Types into the page's only text field. */
    fun typeOnly(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    /** Taps a day of the shown month in the calendar grid. */
    fun tapDay(day: LocalDate) {
        // A day number stands twice in the grid only as a day of the month before (first rows)
        // or after (last rows).
        val cells = rule.onAllNodes(hasText(day.dayOfMonth.toString()) and hasClickAction())
        (if (day.dayOfMonth <= 15) cells.onFirst() else cells.onLast()).performClick()
        rule.waitForIdle()
    }

    /** Adds a day from the calendar's + on the selected date. */
    fun addDay(title: String) {
        tapIcon("添加日子")
        type("写下一件要记住的事", title)
        tap("保存")
        waitToast("已保存")
        waitIdle()
    }

    fun signOut() {
        waitIdle()
        tap("我的")
        tap("退出登录")
        waitIdle()
    }

    /** Signs in through the Me tab with the code the backend stand-in printed; skips a new user's guide. */
    fun signIn(phone: String, skipGuide: Boolean = true) {
        tap("我的")
        tap("点击登录")
        type("手机号", phone)
        tap("发送验证码")
        waitToast("验证码已发送")
        type("验证码", backend.codes.getValue(phone))
        val returning = backend.users.values.any { it.phone == phone && it.guideDone }
        rule.onAllNodesWithText("登录").onLast().performClick()
        if (returning) waitIdle() else if (skipGuide) {
            waitFor("想记住哪些日子")
            tap("跳过")
            waitIdle()
        }
    }
}
