/*
 * Drives the Me tab's features through the UI against the test backend, then checks both the
 * screen and the backend's records. The tests cover the reminder lead days surviving a pause and
 * resume, copying the uid, the About version, sending feedback, an unfinished payment, and signing
 * out versus deleting an account.
 */
package com.pritevan.zhaoxi

import android.content.ClipboardManager
import androidx.lifecycle.Lifecycle
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MeTest : AppTest() {
    @Test
    fun aSavedLeadBringsTheReminderWhenTheAppOpensAgain() {
        signIn("13800000007")
        // If the day two ahead falls in next month (for example on the 30th of a 31-day month),
        // the calendar steps forward first so tapDay finds it in the grid.
        val day = LocalDate.now().plusDays(2)
        if (day.monthValue != LocalDate.now().monthValue) { tapIcon("下一月"); waitIdle() }
        tapDay(day)
        addDay("生日")
        tap("我的")
        tap("提前天数")
        tap("3 天")
        tap("保存")
        waitFor("3 天")
        // Dropping to CREATED and back to RESUMED acts as leaving and reopening the app. The
        // birthday is 2 days off, inside the 3-day lead, so the reminder names 2 days.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("距离 生日 还有 2 天")
    }

    @Test
    fun theUidCopiesAndAboutShowsTheVersion() {
        signIn("13800000013")
        tap("我的")
        tap("uid:")
        waitToast("已复制")
        // The clipboard's first item must equal the model's uid. The !! make the test fail if
        // there is no clip.
        assertEquals(model.net.uid, rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        tap("关于")
        waitFor("版本 0.1.0")
    }

    @Test
    fun feedbackReachesTheBackend() {
        signIn("13800000008")
        tap("我的")
        tap("联系我们")
        type("想说的话", "希望能加上节气")
        tap("发送")
        waitToast("已收到您的反馈")
        // single() also requires exactly one feedback entry to have arrived.
        assertEquals("希望能加上节气", backend.feedback.single().getString("content"))
    }

    @Test
    fun payingEndsUnpaid() {
        signIn("13800000010")
        tap("我的")
        tap("会员")
        tap("月度会员")
        waitToast("支付没有完成")
        tapIcon("返回")
        waitFor("未开通")
        // With PayTask never answering paid, no order on the backend may be marked paid.
        assertTrue(backend.orders.values.none { it.paid })
    }

    @Test
    fun logoutAndDeleteAccountSignOut() {
        signIn("13800000011")
        tap("我的")
        tap("退出登录")
        waitIdle()
        tap("我的")
        waitFor("点击登录")
        signIn("13800000012")
        tap("我的")
        tap("注销账号")
        tap("注销")
        waitToast("账号已注销")
        tap("我的")
        waitFor("点击登录")
        // Signing out leaves user 11 on the backend, while deleting the account removes user 12,
        // so only 11 remains.
        assertEquals(listOf("13800000011"), backend.users.values.map { it.phone })
    }
}
