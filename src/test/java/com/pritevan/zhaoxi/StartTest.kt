/*
 * Checks the app as it starts, mostly signed out. It covers this month's calendar with lunar
 * labels plus a screenshot, moving the month by arrows and by the year list, the Space tab's
 * sign-in prompt with system back, and a late month reply being ignored. The last test swaps the
 * backend server's dispatcher to delay one month's list.
 */
package com.pritevan.zhaoxi

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.pritevan.zhaoxi.data.Lunar
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import standin.Backend

// A phone's size for the screenshot; with a size set, a text field in a dialog never idles
// (robolectric#8460), so only this class sets one.
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest : AppTest() {
    /** The start command: prints the screen's texts and saves target/screen.png. */
    @Test
    fun startsOnThisMonthWithLunarLabels() {
        val today = LocalDate.now()
        waitFor("${today.year}年")
        rule.waitForIdle()
        // Lunar.brief gives the lunar label for today: the month name on a lunar month's first
        // day, otherwise the day name.
        waitFor(Lunar.brief(today.toString()).first)
        println(rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
        // The decor view is drawn on the UI thread into a bitmap of its own size. The PNG is
        // written relative to the test's working directory.
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        assertEquals(today.monthValue, model.month)
    }

    @Test
    fun arrowsAndYearListMoveTheMonth() {
        val next = LocalDate.now().withDayOfMonth(1).plusMonths(1)
        waitFor("${LocalDate.now().year}年")
        tapIcon("下一月")
        rule.waitForIdle()
        // Going forward from December gives January of the next year, which is why year and month
        // are compared as a pair.
        assertEquals(next.year to next.monthValue, model.year to model.month)
        tapIcon("上一月")
        tapIcon("上一月")
        rule.waitForIdle()
        val previous = next.minusMonths(2)
        assertEquals(previous.year to previous.monthValue, model.year to model.month)
        // Tapping the year header opens a year list. Picking a year lands on its January, as the
        // last assertion checks.
        tap("${previous.year}年")
        val later = previous.year + 1
        tap("$later")
        waitFor("${later}年")
        assertEquals(later to 1, model.year to model.month)
    }

    @Test
    fun spaceTabAsksToSignInAndBackReturns() {
        // Signed out, the Space tab shows a sign-in prompt instead of spaces.
        tap("空间")
        waitFor("登录后就能和别人一起看这些日子")
        tap("点击登录")
        waitFor("发送验证码")
        // System back pops the pushed Login page.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("登录后就能和别人一起看这些日子")
    }

    @Test
    fun aLateReplyForAMonthLeftBehindIsDropped() {
        // The day added in the next month gives that month's list an event, so a late reply
        // showing it would leave the event list non-empty.
        signIn("13800000040")
        val next = LocalDate.now().withDayOfMonth(1).plusMonths(1)
        tapIcon("下一月")
        waitIdle()
        tapDay(next.withDayOfMonth(10))
        addDay("下个月的日子")
        tapIcon("上一月")
        waitIdle()
        // From here the next month's list comes back a second late, after the month beyond it.
        val server = Backend::class.java.getDeclaredField("server")
            .apply { isAccessible = true }.get(backend) as MockWebServer
        val prompt = server.dispatcher
        val lateServed = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val month = request.requestUrl!!.queryParameter("month")
                // Only requests whose month parameter equals the next month's number are delayed.
                // The year is not compared. All other requests go to the original dispatcher at
                // once.
                if (month != "${next.monthValue}") return prompt.dispatch(request)
                Thread.sleep(1000)
                return prompt.dispatch(request).also { lateServed.countDown() }
            }
        }
        // Two quick taps leave the month beyond next on screen while the next month's request is
        // still held.
        tapIcon("下一月")
        tapIcon("下一月")
        // The latch is counted down only after the delayed reply has been served. The idles that
        // follow let its handling finish.
        until { lateServed.count == 0L }
        repeat(10) { rule.waitForIdle(); Thread.sleep(50) }
        val shown = next.plusMonths(1)
        assertEquals(shown.year to shown.monthValue, model.year to model.month)
        // An empty list shows the late reply for the month left behind was not applied to the
        // shown month.
        assertEquals(listOf<String>(), model.events.map { it.title })
    }
}
