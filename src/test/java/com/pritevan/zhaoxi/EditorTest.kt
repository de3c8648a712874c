package com.pritevan.zhaoxi

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EditorTest : AppTest() {
    @Test
    fun addEditAndDeleteALunarDay() {
        signIn("13800000002")
        // In January and February a day may lie in the lunar year before, whose same lunar day
        // comes again in December: take March 15th then, whose lunar day is that year's.
        val today = LocalDate.now()
        if (today.monthValue <= 2) {
            repeat(3 - today.monthValue) { tapIcon("下一月"); waitIdle() }
            tapDay(today.withMonth(3).withDayOfMonth(15))
        }
        val day = model.selected
        tapIcon("添加日子")
        type("写下一件要记住的事", "外婆生日")
        rule.onAllNodes(isToggleable())[0].performClick()
        tap("保存")
        waitToast("已保存")
        waitFor("外婆生日")
        val saved = backend.events.values.single()
        assertEquals("lunar", saved.getString("calendarType"))
        // The month's lunar days come back converted onto this month's solar date.
        assertEquals(day, model.events.single().displayDate)

        tap("外婆生日")
        waitFor("编辑")
        type("外婆生日", "外婆八十大寿")
        tap("保存")
        waitToast("已保存")
        waitIdle()
        waitFor("外婆八十大寿")
        assertEquals("外婆八十大寿", backend.events.values.single().getString("title"))

        tap("外婆八十大寿")
        tap("删除")
        waitFor("删除这一天？")
        tap("删除")
        waitGone("外婆八十大寿")
        assertTrue(backend.events.isEmpty())
    }

    @Test
    fun anEmptyTitleIsRefused() {
        signIn("13800000003")
        tapIcon("添加日子")
        tap("保存")
        waitToast("请填写标题和日期")
        waitFor("添加日子")
    }

    @Test
    fun theShareSwitchSharesToTheOnlyOwnedSpace() {
        signIn("13800000004")
        tap("空间")
        tap("创建空间")
        type("给空间起个名字", "一家人")
        tap("创建")
        waitToast("已创建")
        tap("日历")
        tapIcon("添加日子")
        type("写下一件要记住的事", "结婚纪念日")
        rule.onAllNodes(isToggleable())[1].performClick()
        waitFor("已分享到 一家人")
        tap("保存")
        waitToast("已保存")
        assertEquals("结婚纪念日", backend.spaces.single().days.single().getString("title"))
    }
}
