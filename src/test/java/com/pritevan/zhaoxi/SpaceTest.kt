/*
 * Plays an owner and an editor on one app by signing out and in between them, building a shared
 * space through the UI and then checking approvals, polling, roles and removal. The backend's
 * records are read, and in one test changed directly, to confirm what the UI did. The helpers must
 * run in order: spaceWithAnEditor leaves the editor signed in, and ownerOpensTheSpace expects to
 * start two pages below the space list.
 */
package com.pritevan.zhaoxi

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class SpaceTest : AppTest() {
    private val owner = "13800000030"
    private val editor = "13800000031"

    /** The owner shares 爸爸生日 (today) into 一家人; the editor asks to join and is let in. */
    private fun spaceWithAnEditor() {
        signIn(owner)
        addDay("爸爸生日")
        tap("空间")
        tap("创建空间")
        type("给空间起个名字", "一家人")
        // The first toggle on the create page puts the day added just before into the new space.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        tap("创建")
        waitToast("已创建")
        signOut()
        signIn(editor)
        tap("空间")
        tap("输入空间码")
        // The join code is read from the backend's only space.
        type("6 位空间码", backend.spaces.single().code)
        tap("申请可编辑")
        waitToast("已申请")
        signOut()
        signIn(owner)
        tap("空间")
        tap("一家人")
        tap("圈子里的人")
        tap("同意")
        waitToast("已同意")
        tapIcon("返回")
        tapIcon("返回")
        signOut()
        signIn(editor)
    }

    /** From a page two steps below the space list: the owner signs in and opens 一家人. */
    private fun ownerOpensTheSpace() {
        tapIcon("返回")
        tapIcon("返回")
        signOut()
        signIn(owner)
        tap("空间")
        tap("一家人")
    }

    @Test
    fun anEditorsChangeReachesTheOwnerAndSyncsTheOwnDay() {
        spaceWithAnEditor()
        // The joined space's day shows in the editor's calendar.
        waitFor("爸爸生日")
        tap("空间")
        tap("一家人")
        tap("分享的事件")
        tap("爸爸生日")
        waitFor("编辑")
        type("爸爸生日", "爸爸六十大寿")
        tap("保存")
        waitToast("已发给创建者")
        assertEquals("爸爸生日", backend.events.values.single().getString("title"))
        ownerOpensTheSpace()
        tap("变动的事件")
        tap("爸爸六十大寿")
        waitFor("是否同步本地事件")
        // Turning on the first toggle asks to sync the owner's local event too, which is why the
        // backend's event is renamed afterwards.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        tap("同意")
        waitToast("已同意")
        waitIdle()
        assertEquals("爸爸六十大寿", backend.events.values.single().getString("title"))
        tapIcon("返回")
        tapIcon("返回")
        tap("日历")
        waitFor("爸爸六十大寿")
    }

    @Test
    fun theFeedPollBringsNewSharedDaysAndPausesInTheBackground() {
        spaceWithAnEditor()
        waitFor("爸爸生日")
        // The JSON is copied with JSONObject(day.toString()) before each add, so the two shared
        // days are separate objects with their own id and title.
        val day = JSONObject().put("id", 999).put("clientKey", "").put("date", LocalDate.now().toString())
            .put("yearly", true).put("calendarType", "solar").put("note", "")
        // In CREATED the app counts as backgrounded. Three 5-second looper advances would let a
        // poll run if polling had not paused, so the new day must stay absent.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // The backend answers requests on another thread, so its lists are changed under its lock.
        synchronized(backend) { backend.spaces.single().days.add(JSONObject(day.toString()).put("title", "妈妈生日")) }
        repeat(3) { ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); Thread.sleep(200) }
        assertTrue(model.events.none { it.title == "妈妈生日" })
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("妈妈生日")
        synchronized(backend) { backend.spaces.single().days.add(JSONObject(day.toString()).put("id", 998).put("title", "姥姥生日")) }
        // Once resumed, advancing the main looper by 5 seconds is enough for the next poll to
        // bring the second day.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        waitFor("姥姥生日")
    }

    @Test
    fun aliasRoleRemovalUnshareAndDelete() {
        spaceWithAnEditor()
        tap("空间")
        tap("一家人")
        tap("圈子里的人")
        // " ✎" is the alias edit action on the member's row.
        tap(" ✎")
        typeOnly("小明")
        tap("保存")
        waitToast("已保存")
        waitFor("小明")
        ownerOpensTheSpace()
        waitFor("空间码  " + backend.spaces.single().code)
        tap("圈子里的人")
        tap("改为可查看")
        waitFor("改为可编辑")
        tap("移出")
        waitFor("移出小明？")
        tap("移出")
        waitToast("已移出")
        // A removed member stays in the list with status kicked rather than being deleted.
        assertEquals("kicked", backend.spaces.single().members.last().status)
        tapIcon("返回")
        tap("分享的事件")
        tap("添加")
        tap("放进空间")
        // Adding with no day chosen is refused with a toast.
        waitToast("先选一条")
        tapIcon("返回")
        tap("移出")
        waitToast("已移出空间")
        assertTrue(backend.spaces.single().days.isEmpty())
        tapIcon("返回")
        tap("删除")
        tap("删除")
        waitToast("已删除")
        waitFor("还没有空间")
        assertTrue(backend.spaces.isEmpty())
    }

    @Test
    fun anUnknownCodeShowsTheBackendsMessage() {
        signIn("13800000032")
        tap("空间")
        tap("输入空间码")
        type("6 位空间码", "ZZZZZZ")
        tap("申请可查看")
        // The toast shows the backend's own error text for the unknown code.
        waitToast("没有这个空间码")
    }
}
