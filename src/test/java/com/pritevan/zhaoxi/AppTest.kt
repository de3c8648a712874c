package com.pritevan.zhaoxi

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.pritevan.zhaoxi.ui.AppModel
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.Backend
import standin.Speech

/** The app from MainActivity, pointed at the backend and speech stand-ins on this machine. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    val backend = Backend()
    val speech = Speech(backend.speechTokens)

    init {
        System.setProperty("zhaoxi.api", backend.start())
        System.setProperty("zhaoxi.nls", speech.start())
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val model: AppModel get() = ViewModelProvider(rule.activity)[AppModel::class.java]

    @After
    fun stopStandIns() {
        backend.stop()
        speech.stop()
    }

    fun waitFor(text: String, timeout: Long = 10_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    fun waitToast(text: String) = rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    fun waitIdle() = rule.waitUntil(10_000) { !model.busy }.also { rule.waitForIdle() }

    fun tap(text: String): SemanticsNodeInteraction {
        waitFor(text)
        return rule.onAllNodesWithText(text).onLast().performClick()
    }

    fun tapIcon(description: String) = rule.onAllNodesWithContentDescription(description).onLast().performClick()

    /** Types into the text field that shows [hint] or already holds [hint]. */
    fun type(hint: String, text: String) =
        rule.onNode(hasSetTextAction() and (hasText(hint, substring = true))).performTextReplacement(text)

    /** Signs in through the Me tab with the code the backend stand-in printed; skips the guide. */
    fun signIn(phone: String, skipGuide: Boolean = true) {
        tap("我的")
        tap("点击登录")
        type("手机号", phone)
        tap("发送验证码")
        waitToast("验证码已发送")
        type("验证码", backend.codes.getValue(phone))
        rule.onAllNodesWithText("登录").onLast().performClick()
        if (skipGuide) {
            waitFor("想记住哪些日子")
            tap("跳过")
            waitIdle()
        }
    }
}
