/*
 * Covers sign-in by phone code: a new user marking a guide category into the calendar, and a wrong
 * code leaving the login page open.
 */
package com.pritevan.zhaoxi

import java.time.LocalDate
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun guideMarksACategoryIntoTheCalendar() {
        // The guide is kept open here, so the category can be picked instead of skipped.
        signIn("13800000001", skipGuide = false)
        tap("公历节日")
        waitFor("圣诞节")
        tap("全部标记")
        waitToast("已标记")
        waitIdle()
        assertTrue(backend.users.values.single().guideDone)
        // 国庆节 is on October 1st: walk the calendar to October and find it among the records.
        repeat((10 - LocalDate.now().monthValue + 12) % 12) { tapIcon("下一月"); waitIdle() }
        tapIcon("记录")
        tap("事件")
        waitFor("国庆节")
    }

    @Test
    fun aWrongCodeStaysOnLogin() {
        tap("我的")
        tap("点击登录")
        type("手机号", "13800000009")
        tap("发送验证码")
        waitToast("验证码已发送")
        type("验证码", "000000")
        tap("登录")
        waitToast("验证码不对")
        // The page stays on login, now offering to resend the code.
        waitFor("重新发送验证码")
    }
}
