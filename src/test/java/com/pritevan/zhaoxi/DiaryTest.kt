package com.pritevan.zhaoxi

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import org.junit.Test

class DiaryTest : AppTest() {
    private fun writeDiary(text: String) {
        tap("日记 · ")
        waitFor("这一天想记些什么")
        waitIdle() // the page's load would overwrite text typed before it returns
        typeOnly(text)
        tap("保存")
        waitToast("已保存")
        waitIdle()
    }

    @Test
    fun aSavedDiaryIsListedInRecordsAndOpens() {
        signIn("13800000005")
        writeDiary("今天去爬山")
        tapIcon("记录")
        tap("查看日记")
        waitFor("今天去爬山")
    }

    @Test
    fun aLockedDiaryWantsItsPassword() {
        signIn("13800000006")
        writeDiary("不给别人看")
        tap("日记 · ")
        tap("密码")
        type("新密码", "1234")
        tap("上锁")
        waitToast("日记已上锁")
        tapIcon("返回")
        tap("日记 · ")
        waitFor("日记已上锁，输入密码查看")
        // The locked page offers no 密码 action, so the lock can't be taken off without the password.
        rule.onAllNodes(hasText("密码") and hasClickAction() and !hasSetTextAction()).assertCountEquals(0)
        typeOnly("9999")
        tap("打开")
        waitToast("密码不对")
        waitFor("日记已上锁，输入密码查看")
        typeOnly("1234")
        tap("打开")
        waitFor("不给别人看")
        tap("密码")
        tap("关闭密码")
        waitToast("已关闭密码")
    }
}
