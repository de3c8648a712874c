/*
 * Holds the app's UI state as Compose snapshot state in one Android ViewModel and sends every
 * server call through Net. Most actions run through the private launch wrapper, which raises busy,
 * runs the Net work on the IO dispatcher via io, and turns exceptions into a toast. refresh loads
 * the shown month, merges its solar and lunar days with events from other people's spaces into
 * events, and may then show the open-screen reminder and the guide. Space replies from polling and
 * from every space action pass through applyFeed, which replaces spaces, republishes events and
 * bumps session when the server revision changes. Lifecycle hooks stop and restart the five-second
 * poll and decide when presentReminder may show.
 */
package com.pritevan.zhaoxi.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.icu.util.ChineseCalendar
import android.icu.util.TimeZone
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alipay.sdk.app.PayTask
import com.pritevan.zhaoxi.data.ApiException
import com.pritevan.zhaoxi.data.Lunar
import com.pritevan.zhaoxi.data.Net
import com.pritevan.zhaoxi.data.VipProduct
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 应用状态：账号、当月数据、所在空间，以及屏幕栈。 */
class AppModel(app: Application) : AndroidViewModel(app) {

    /**
     * Net client shared with the screens; its loggedIn flag gates refresh, the poll, payment and
     * the reminder.
     */
    val net = Net(app)
    /**
     * Private preferences holding reminder.lead, reminder.frequency and reminder.day, read by
     * presentReminder and the reminder getters.
     */
    private val prefs = app.getSharedPreferences("zhaoxi-ui", Context.MODE_PRIVATE)
    /**
     * The shown month's own days as built by merge, kept apart from events so publishEvents can
     * re-add space events without fetching the month again.
     */
    private var monthEvents: List<DayEvent> = emptyList()
    /**
     * Last space revision seen by applyFeed; reset to -1 on logout or when logged out, so the next
     * feed counts as a change and bumps session.
     */
    private var spaceRevision = -1L

    /**
     * Zone is taken once when the model is built; today, lunarParts and Lunar.solarDate all use
     * it.
     */
    private val zone = ZoneId.systemDefault()
    /**
     * today is read from the clock at each use, so reminder day keys and day distances follow the
     * date when the app lives on past midnight.
     */
    private val today: LocalDate get() = LocalDate.now(zone)

    /** 屏幕栈：最后一项即当前屏。 */
    var stack by mutableStateOf(listOf<Screen>(Screen.Calendar))
    /**
     * The stack never empties, because pop keeps the last entry and home resets it to Calendar.
     */
    val screen: Screen get() = stack.last()
    var tab by mutableIntStateOf(0)

    /**
     * year and month start at the month that is current when the model is created; shiftMonth
     * moves them.
     */
    var year by mutableIntStateOf(today.year)
    var month by mutableIntStateOf(today.monthValue) // 1..12
    /**
     * Selected day as ISO text from LocalDate.toString, the same form as DayEvent.displayDate that
     * eventsOn compares against.
     */
    var selected: String by mutableStateOf(today.toString())
    /**
     * What the calendar shows for year/month: monthEvents plus dated events from active spaces the
     * user does not own, sorted by displayDate.
     */
    var events: List<DayEvent> by mutableStateOf(emptyList())
    var spaces: List<SpaceRoom> by mutableStateOf(emptyList())
    /**
     * Dates that have diary entries, set on refresh; a failed fetch gives an empty set instead of
     * ending the refresh.
     */
    var diaryDays: Set<String> by mutableStateOf(emptySet())
    var presets: List<Preset> by mutableStateOf(emptyList())
    /**
     * True while a launch or sendCode job runs; with overlapping jobs, the first one to finish
     * clears it.
     */
    var busy by mutableStateOf(false)
    var toast: String? by mutableStateOf(null)
    /**
     * Lines of the open-screen reminder; only presentReminder sets them.
     */
    var reminderLines: List<String>? by mutableStateOf(null)

    /** 数据代际：登录、刷新或空间有改动时递增。 */
    var session by mutableIntStateOf(0)

    /**
     * Lets noteOpened arm the reminder only once for the life of this model.
     */
    private var coldDone = false
    /**
     * Set by noteBackground so that noteForeground can tell a real return from the app's first
     * foreground after a cold start.
     */
    private var wasBackground = false
    /** 有待展示的开屏提醒。 */
    private var openPending = false
    /**
     * The running poll job; cancelled on background and restarted on foreground.
     */
    private var spaceJob: Job? = null

    init {
        // The poll starts with the model, even before login; each tick skips the fetch while
        // logged out.
        startSpacePoll()
    }

    /** 每 5 秒拉一次空间，让别人的分享和改动自动出现。 */
    private fun startSpacePoll() {
        // A second call while the loop still runs does nothing, so noteForeground can call this
        // freely.
        if (spaceJob?.isActive == true) return
        spaceJob = viewModelScope.launch {
            while (isActive) {
                // Feed errors are swallowed so one failed tick does not end the loop; only the
                // fetch runs on IO, and applyFeed runs back on the main context.
                if (net.loggedIn) runCatching { applyFeed(io { net.spaceFeed() }) }
                // The delay is also where cancellation from noteBackground stops the loop.
                delay(5000)
            }
        }
    }

    fun push(screen: Screen) { stack = stack + screen }
    /**
     * The root screen is never popped, so back on Calendar leaves the stack as is.
     */
    fun pop() { if (stack.size > 1) stack = stack.dropLast(1) }
    /**
     * Drops every pushed screen and returns to the first tab.
     */
    fun home() { stack = listOf(Screen.Calendar); tab = 0 }

    // ——— 生命周期 ———

    /** 为本次冷启动亮起待展示的提醒。 */
    fun noteOpened() { if (!coldDone) { coldDone = true; openPending = true } }

    /** 应用退后台：停掉 5 秒空间轮询。 */
    fun noteBackground() { wasBackground = true; spaceJob?.cancel() }

    /** 应用回前台：重启空间轮询；
     *  若此前真的出过后台，再亮起并展示提醒。 */
    fun noteForeground() {
        // 轮询总是重启；重复启动由 startSpacePoll 的 isActive 判断挡住。
        startSpacePoll()
        // The first foreground after launch finds wasBackground false and shows nothing here; the
        // cold-start reminder comes through noteOpened and the next refresh.
        if (!wasBackground) return
        wasBackground = false
        // Arms the reminder and tries at once; presentReminder builds its lines from whatever
        // events holds now.
        openPending = true
        presentReminder()
    }

    /// 当月数据
    fun refresh() {
        // Logged out: clear month and space data and reset the revision so the first feed after
        // the next login counts as a change.
        if (!net.loggedIn) { monthEvents = emptyList(); events = emptyList(); spaces = emptyList(); spaceRevision = -1; return }
        // The month is captured before suspending, because shiftMonth can change year and month
        // while the request is out.
        val shown = year to month
        launch {
            val reply = io { net.month(shown.first, shown.second) }
            // A reply for a month that is no longer shown is dropped; the shown month has its own
            // refresh.
            if (shown != year to month) return@launch
            // merge converts lunar days using the current year and month, which the check above
            // has just confirmed still match the reply.
            monthEvents = merge(reply)
            publishEvents()
            // Each setter of diaryDays sees the list the user is looking at; failure falls back to
            // an empty set.
            diaryDays = runCatching { io { net.diaryDates() } }.getOrDefault(emptySet())
            // An error here is not caught in this block, so launch shows a toast and the feed,
            // session bump and reminder are skipped for this refresh.
            io { net.refreshProfile() }
            runCatching { applyFeed(io { net.spaceFeed() }) }
            // session is bumped only after month, diary and space data are in place.
            session++
            presentReminder()
            // The guide is pushed only when Net reports it unfinished and no guide screen is on
            // the stack yet, so repeated refreshes do not stack copies.
            if (!net.guideDone && stack.none { it is Screen.Guide || it is Screen.GuideList }) {
                push(Screen.Guide)
            }
        }
    }

    fun shiftMonth(delta: Int) {
        // Starting from the first of the month means plusMonths never clamps a day; month 12 with
        // delta 1 gives month 1 of the next year.
        val next = LocalDate.of(year, month, 1).plusMonths(delta.toLong())
        year = next.year; month = next.monthValue
        refresh()
    }

    // ——— 纪念日 ———

    /**
     * 保存纪念日：新建或编辑一条。
     * share=true 时同时放进一个空间（spaceId<=0 时若只有一个自己的空间就用它）；
     * share=false 且已分享过时从原空间移出。
     */
    fun saveEvent(event: DayEvent?, title: String, note: String, date: String, lunar: Boolean,
                  share: Boolean = false, spaceId: Long = 0) {
        // View-only members cannot edit a space event; the call does nothing.
        if (event?.spaceRole == "view") return
        val trimmed = title.trim()
        if (trimmed.isEmpty() || date.isEmpty()) { toast = "请填写标题和日期"; return }
        // An empty id marks a new event; placement then finds no space for it.
        val id = event?.id ?: ""
        // 来自空间的事件：改动走 spaceEventSave；pendingChange 表示已发给创建者待处理。
        if (event != null && event.spaceEventId.isNotEmpty()) {
            launch {
                // eventPayload puts spaceEventId as clientKey; the numeric id follows, 0 when the
                // text is not a number.
                val sp = eventPayload(event.spaceEventId, trimmed, note, date, lunar)
                sp.put("id", event.spaceEventId.toLongOrNull() ?: 0L)
                val r = io { net.spaceEventSave(sp) }
                // 创建者直接改成时，同步改自己本地的那条纪念日。
                if (!r.optBoolean("pendingChange") && event.spaceRole == "owner" && event.clientKey.isNotEmpty()) {
                    // lunarParts throws on an unparseable date; that lands in the launch wrapper's
                    // toast before anything else is saved.
                    val parts = lunarParts(date)
                    runCatching { io { net.saveEvent(event.clientKey, trimmed, note, date, lunar, parts.first, parts.second, parts.third) } }
                }
                applyFeed(r)
                toast = if (r.optBoolean("pendingChange")) "已发给创建者" else "已保存"
                pop(); refresh()
            }
            return
        }
        // placement looks up the owned active space this event is already shared in, keyed by its
        // id; null for a new event.
        val p = placement(id)
        // With share=true and spaceId=0, one owned active space is chosen automatically; with two
        // or more the target stays 0 and the user is asked where to share.
        val target = when {
            !share -> 0L
            spaceId > 0 -> spaceId
            ownedSpaces().size == 1 -> ownedSpaces()[0].id
            else -> 0L
        }
        if (share && target <= 0) { toast = "分享到哪个空间"; return }
        // An event may sit in only one space, so sharing it to a different space than its current
        // one is refused.
        if (share && p != null && p.spaceId != target) {
            toast = "「${p.title}」已在「${p.spaceName}」分享，不可以共享多个群组"; return
        }
        launch {
            val parts = lunarParts(date)
            val r = io { net.saveEvent(event?.id, trimmed, note, date, lunar, parts.first, parts.second, parts.third) }
            // The server id may come back as a number such as 12.0, which substringBefore turns
            // into 12; a missing or blank id falls back to the old one.
            val savedId = r.opt("id")?.toString()?.substringBefore(".")?.takeIf { it.isNotBlank() } ?: id
            when {
                !share -> {
                    // 不再分享：从原空间移出。
                    if (p != null) applyFeed(io { net.spaceUnshare(p.spaceId, savedId) })
                }
                else -> {
                    // Sharing to the same space again also goes through spaceShare, carrying the
                    // edited content.
                    val payload = eventPayload(savedId, trimmed, note, date, lunar).put("spaceId", target)
                    applyFeed(io { net.spaceShare(payload) })
                }
            }
            toast = "已保存"; pop(); refresh()
        }
    }

    fun deleteEvent(event: DayEvent) {
        // View-only members cannot delete.
        if (event.spaceRole == "view") return
        // deleteEventFlow also takes a shared day out of its space.
        launch { deleteEventFlow(event, this) }
    }

    /// 登录
    fun sendCode(phone: String, done: (Boolean) -> Unit) {
        // Runs on viewModelScope directly instead of launch so it can report success to done; its
        // error handling mirrors launch.
        viewModelScope.launch {
            busy = true
            val ok = try { io { net.sendCode(phone) }; toast = "验证码已发送"; true }
                catch (e: ApiException) { toast = e.message; false }
                catch (e: Exception) { toast = e.message ?: "网络异常，请稍后再试"; false }
                finally { busy = false }
            // done runs after busy has been cleared.
            done(ok)
        }
    }

    fun login(phone: String, code: String) {
        launch {
            // A failed login ends in launch's toast, leaving session and the stack unchanged.
            io { net.loginPhone(phone, code) }
            session++
            home(); refresh()
        }
    }

    fun logout() {
        launch {
            io { net.logout() }
            // Same reset as a logged-out refresh, plus a return to the first screen.
            session++
            monthEvents = emptyList(); events = emptyList(); spaces = emptyList(); spaceRevision = -1; home()
        }
    }

    fun deleteAccount() {
        launch {
            io { net.deleteAccount() }
            session++
            monthEvents = emptyList(); events = emptyList(); spaces = emptyList(); spaceRevision = -1; toast = "账号已注销"; home()
        }
    }

    // ——— 初次使用指引 ———

    fun chooseGuide(category: String) {
        launch {
            // getLong on a missing presetId throws, ending the block with a toast before GuideList
            // is pushed.
            val response = io { net.guideSelect(category) }
            val items = response.optJSONArray("items")
            presets = buildList {
                if (items != null) for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    add(Preset(item.getLong("presetId"), item.optString("title"), item.optString("civilDate")))
                }
            }
            push(Screen.GuideList(category))
        }
    }

    fun markGuide(category: String) {
        launch {
            // Sends the ids of every preset loaded by chooseGuide.
            io { net.guideMark(category, presets.map { it.id }) }
            toast = "已标记"; home(); refresh()
        }
    }

    /**
     * Returns home without a refresh.
     */
    fun skipGuide() { launch { io { net.guideFinish("none") }; home() } }

    fun feedback(content: String, phone: String, wechat: String) {
        launch { io { net.feedback(content, phone, wechat) }; toast = "已收到您的反馈"; pop() }
    }

    // ——— 会员 ———

    fun payAlipay(activity: Activity, product: VipProduct, onSuccess: () -> Unit = {}) {
        if (!net.loggedIn) { toast = "请先登录后再开通会员"; return }
        launch {
            val order = io { net.createAlipayOrder(product.id) }
            val orderString = order.optString("orderString")
            val tradeNo = order.optString("tradeNo")
            // Both order fields must be present before the payment UI opens.
            if (orderString.isBlank()) { toast = "支付还没配置好"; return@launch }
            if (tradeNo.isBlank()) { toast = "支付还没配置好"; return@launch }
            // PayTask runs on the IO dispatcher via io, with the activity hosting the payment
            // screen.
            val result = io { PayTask(activity).payV2(orderString, true) }
            // Any status other than 9000 ends here; 6001 shows the cancelled toast and every other
            // status the not-completed one.
            if (result["resultStatus"] != "9000") {
                if (result["resultStatus"] == "6001") {
                    toast = "已取消"
                } else {
                    toast = "支付没有完成"
                }
                return@launch
            }
            // 最多确认 4 次，失败间隔 800ms。
            var lastError: Exception? = null
            var ok = false
            // After a success the remaining rounds are skipped; a wait follows only the first
            // three failures, so at most 3 × 800 ms are spent waiting.
            repeat(4) { attempt ->
                if (ok) return@repeat
                try {
                    io { net.confirmAlipay(tradeNo) }
                    ok = true
                } catch (e: Exception) {
                    lastError = e
                    if (attempt < 3) delay(800)
                }
            }
            // Rethrown into the launch wrapper, so the last confirm error's message becomes the
            // toast.
            if (!ok) throw lastError ?: IllegalStateException("还没有查到付款")
            toast = "月度会员已开通"
            refresh()
            onSuccess()
        }
    }


    /** 拉会员档位，拉不到时回传空列表。 */
    fun loadVipProducts(done: (List<VipProduct>) -> Unit) {
        viewModelScope.launch {
            // Any failure gives an empty list; busy is not touched because launch is not used.
            done(runCatching { io { net.vipProducts() } }.getOrDefault(emptyList()))
        }
    }

    // ——— 日记 ———

    fun loadDiary(date: String, done: (String) -> Unit) {
        launch {
            // done is called only when the fetch succeeds; errors go to the toast.
            done(io { net.diary(date) })
        }
    }

    fun saveDiary(date: String, text: String) {
        launch { io { net.saveDiary(date, text) }; toast = "已保存"; pop(); refresh() }
    }

    fun saveDiaryPassword(enabled: Boolean, password: String) {
        launch { io { net.saveDiaryPassword(enabled, password) }; toast = if (enabled) "日记已上锁" else "已关闭密码" }
    }

    // ——— 空间 ———

    fun space(id: Long): SpaceRoom? = spaces.firstOrNull { it.id == id }
    /**
     * Only active spaces the user owns; saveEvent uses the count to pick a share target.
     */
    fun ownedSpaces(): List<SpaceRoom> = spaces.filter { it.role == "owner" && it.status == "active" }

    /** 这个纪念日是不是已经分享过（是的话禁止再放进别的群）。 */
    fun placement(clientKey: String): SpacePlace? {
        // Keys starting with space- come from dayEvent and never name a local event; a blank key
        // is a new event.
        if (clientKey.isBlank() || clientKey.startsWith("space-")) return null
        for (room in spaces) {
            if (room.role != "owner" || room.status != "active") continue
            val ev = room.events.firstOrNull { it.clientKey == clientKey } ?: continue
            // The first matching owned active space wins.
            return SpacePlace(room.id, room.name, ev.title)
        }
        return null
    }

    /** 空间事件转成日历用的 DayEvent；id 以 space- 开头，与本地纪念日区分。 */
    fun dayEvent(room: SpaceRoom, item: SpaceEvent): DayEvent = DayEvent(
        id = "space-${room.id}-${item.id}",
        title = item.title, note = item.note, displayDate = item.date,
        calendarType = item.calendarType, lunarMonth = item.lunarMonth,
        lunarDay = item.lunarDay, lunarLeap = item.lunarLeap,
        spaceId = room.id, spaceEventId = item.id.toString(), spaceRole = room.role,
        clientKey = item.clientKey
    )

    fun loadAllEvents(done: (List<DayEvent>) -> Unit) {
        viewModelScope.launch {
            // Any failure leaves rows null, and done gets an empty list.
            val rows = runCatching { io { net.allEvents() } }.getOrNull()?.optJSONArray("events")
            done(buildList {
                // Entries that are not objects are skipped.
                if (rows != null) for (i in 0 until rows.length()) rows.optJSONObject(i)?.let { add(eventOf(it)) }
            })
        }
    }

    fun createSpace(name: String, items: JSONArray) {
        // The name is trimmed, and the reply's spaces replace the current list.
        launch { val r = io { net.spaceCreate(name.trim(), items) }; applyFeed(r); toast = "已创建"; pop() }
    }

    fun deleteSpace(spaceId: Long) {
        // The reply's feed removes the space from spaces and from events.
        launch { val r = io { net.spaceDelete(spaceId) }; applyFeed(r); toast = "已删除" }
    }

    fun joinSpace(code: String, role: String) {
        launch { val r = io { net.spaceJoin(code.trim(), role) }; applyFeed(r); toast = "已申请" }
    }

    fun decideMember(memberId: Long, accept: Boolean) {
        launch { val r = io { net.spaceDecide(memberId, accept) }; applyFeed(r); toast = if (accept) "已同意" else "已拒绝" }
    }

    fun kickMember(memberId: Long) {
        launch { val r = io { net.spaceKick(memberId) }; applyFeed(r); toast = "已移出" }
    }

    fun setMemberRole(memberId: Long, role: String) {
        // No toast; the feed reply alone updates the member list.
        launch { val r = io { net.spaceRole(memberId, role) }; applyFeed(r) }
    }

    fun setAlias(spaceId: Long, alias: String) {
        val clean = alias.trim()
        // A blank alias is refused before any request.
        if (clean.isEmpty()) { toast = "写一个名字"; return }
        launch { val r = io { net.spaceAlias(spaceId, clean) }; applyFeed(r); toast = "已保存" }
    }

    fun sharePicked(spaceId: Long, items: JSONArray) {
        launch { val r = io { net.spaceSync(spaceId, items) }; applyFeed(r); toast = "已分享"; pop() }
    }

    fun unshare(spaceId: Long, clientKey: String) {
        launch { val r = io { net.spaceUnshare(spaceId, clientKey) }; applyFeed(r); toast = "已移出空间" }
    }

    fun removeShared(eventId: Long) {
        launch {
            val r = io { net.spaceEventDelete(eventId) }
            applyFeed(r)
            // pendingChange means the removal went to the creator for approval instead of taking
            // effect.
            toast = if (r.optBoolean("pendingChange")) "已发给创建者" else "已移出空间"
        }
    }

    fun decideChange(changeId: Long, accept: Boolean, syncLocal: Boolean) {
        launch {
            // syncLocal is sent only when accepting, never on a reject.
            val r = io { net.spaceChangeDecide(changeId, accept, syncLocal && accept) }
            // 服务端下发 syncEvent 时，按指令同步本地那条纪念日：remove 删除，否则按内容保存。
            val sync = r.optJSONObject("syncEvent")
            if (sync != null) {
                val ck = sync.optString("clientKey")
                // space- keys are skipped, since they do not name a local event.
                if (ck.isNotEmpty() && !ck.startsWith("space-")) {
                    if (sync.optBoolean("remove")) {
                        // Local sync failures are ignored; the decision has already been made on
                        // the server.
                        runCatching { io { net.deleteEvent(ck) } }
                    } else {
                        val isLunar = sync.optString("calendarType") == "lunar"
                        runCatching { io {
                            net.saveEvent(ck, sync.optString("title"), sync.optString("note"),
                                sync.optString("date"), isLunar,
                                sync.optInt("lunarMonth"), sync.optInt("lunarDay"), sync.optBoolean("lunarLeap"))
                        } }
                    }
                }
            }
            applyFeed(r)
            toast = if (accept) "已同意" else "已拒绝"; pop(); refresh()
        }
    }

    /** 已选事件 → spaceSync 用的 items。 */
    fun eventItems(events: List<DayEvent>): JSONArray {
        // Each event's id becomes clientKey, and the stored lunar fields then overwrite the ones
        // eventPayload derived from the date.
        val array = JSONArray()
        events.forEach { event ->
            array.put(eventPayload(event.id, event.title, event.note, event.displayDate,
                event.calendarType == "lunar")
                .put("lunarMonth", event.lunarMonth).put("lunarDay", event.lunarDay)
                .put("lunarLeap", event.lunarLeap))
        }
        return array
    }

    /**
     * Exact text match against displayDate, so date must be in the same ISO form.
     */
    fun eventsOn(date: String): List<DayEvent> = events.filter { it.displayDate == date }

    // ——— 提醒（开屏轻提醒；reminderLines 为 null 时收起）———

    /**
     * 本次开屏的展示时机：
     *  - daily：每个日历日只弹一次；
     *  - 其它频率：每次开屏都展示。
     */
    private fun presentReminder() {
        // Returns without clearing openPending while logged out, so the first refresh after login
        // can still show it.
        if (!openPending || !net.loggedIn) return
        val frequency = prefs.getString("reminder.frequency", "daily")
        val todayKey = today.toString()
        // With daily frequency and today's key already stored, the pending reminder is dropped
        // unshown.
        if (frequency == "daily" && prefs.getString("reminder.day", "") == todayKey) {
            openPending = false
            return
        }
        // Lead is the number of days ahead to look; 0 keeps only events on today.
        val lead = prefs.getInt("reminder.lead", 0)
        val lines = events.mapNotNull { event ->
            val date = runCatching { LocalDate.parse(event.displayDate) }.getOrNull() ?: return@mapNotNull null
            val days = ChronoUnit.DAYS.between(today, date)
            // Past events give negative days and drop out; with lead 3, an event 2 days away gives
            // a line saying 2 days remain.
            if (days !in 0..lead.toLong()) return@mapNotNull null
            when (days) {
                0L -> "今天是 ${event.title}"
                1L -> "明天是 ${event.title}"
                else -> "距离 ${event.title} 还有 $days 天"
            }
        }.distinct()
        // Pending is cleared even when no line is built, and the day key is written only when
        // lines are shown.
        openPending = false
        if (lines.isEmpty()) return
        if (frequency == "daily") prefs.edit().putString("reminder.day", todayKey).apply()
        reminderLines = lines
    }

    /** 保存提醒提前天数与频率。 */
    fun setReminder(lead: Int, frequency: String) {
        // The session bump tells observers that reminder settings changed.
        prefs.edit().putInt("reminder.lead", lead).putString("reminder.frequency", frequency).apply()
        session++
    }

    fun reminderLead(): Int = prefs.getInt("reminder.lead", 0)
    fun reminderFrequency(): String = prefs.getString("reminder.frequency", "daily") ?: "daily"

    internal fun applyFeed(data: JSONObject) {
        // Replies without a spaces key leave every space state untouched.
        if (!data.has("spaces")) return
        // A missing revision reads as 0.
        val revision = data.optLong("revision")
        val next = parseSpaces(data.optJSONArray("spaces"))
        val changed = revision != spaceRevision
        spaceRevision = revision
        // spaces and events are replaced on every feed, even when the revision is unchanged; only
        // session depends on the change.
        spaces = next
        publishEvents()
        if (changed) session++
    }

    private fun parseSpaces(rows: JSONArray?): List<SpaceRoom> {
        if (rows == null) return emptyList()
        return buildList {
            for (i in 0 until rows.length()) {
                val o = rows.optJSONObject(i) ?: continue
                val st = o.optString("status")
                // Kicked and rejected memberships are dropped entirely.
                if (st == "kicked" || st == "rejected") continue
                // Only active rooms keep their events, so placement and publishEvents see none
                // from rooms in other states.
                add(SpaceRoom(
                    id = o.optLong("id"), name = o.optString("name"), code = o.optString("code"),
                    role = o.optString("role"), status = st,
                    memberCount = o.optInt("memberCount"), pendingCount = o.optInt("pendingCount"),
                    eventCount = o.optInt("eventCount"),
                    members = parseMembers(o.optJSONArray("members")),
                    events = if (st == "active") parseSpaceEvents(o.optJSONArray("events")) else emptyList(),
                    changes = parseChanges(o.optJSONArray("changes"))
                ))
            }
        }
    }

    private fun parseMembers(rows: JSONArray?): List<SpaceMember> {
        if (rows == null) return emptyList()
        return buildList {
            for (i in 0 until rows.length()) {
                val o = rows.optJSONObject(i) ?: continue
                val st = o.optString("status")
                if (st == "kicked" || st == "rejected") continue
                // A numeric uid such as 7.0 becomes 7; a missing uid becomes an empty string.
                add(SpaceMember(
                    id = o.optLong("id"), uid = o.opt("uid")?.toString()?.substringBefore(".") ?: "",
                    nickname = o.optString("nickname"), role = o.optString("role"), status = st
                ))
            }
        }
    }

    private fun parseSpaceEvents(rows: JSONArray?): List<SpaceEvent> {
        if (rows == null) return emptyList()
        return buildList {
            for (i in 0 until rows.length()) {
                val o = rows.optJSONObject(i) ?: continue
                // yearly defaults to true and calendarType to solar when absent.
                add(SpaceEvent(
                    id = o.optLong("id"), clientKey = o.optString("clientKey"), title = o.optString("title"),
                    note = o.optString("note"), date = o.optString("date"),
                    yearly = o.optBoolean("yearly", true),
                    calendarType = o.optString("calendarType", "solar"),
                    lunarMonth = o.optInt("lunarMonth"), lunarDay = o.optInt("lunarDay"),
                    lunarLeap = o.optBoolean("lunarLeap")
                ))
            }
        }
    }

    private fun parseChanges(rows: JSONArray?): List<SpaceChange> {
        if (rows == null) return emptyList()
        return buildList {
            for (i in 0 until rows.length()) {
                val o = rows.optJSONObject(i) ?: continue
                add(SpaceChange(
                    id = o.optLong("id"), eventId = o.optLong("eventId"), kind = o.optString("kind"),
                    author = o.optString("author"), before = snap(o.optJSONObject("before")),
                    after = snap(o.optJSONObject("after"))
                ))
            }
        }
    }

    private fun snap(item: JSONObject?): SpaceSnap? {
        // An empty object counts as no snapshot.
        if (item == null || item.length() == 0) return null
        return SpaceSnap(
            title = item.optString("title"), note = item.optString("note"), date = item.optString("date"),
            yearly = item.optBoolean("yearly", true), calendarType = item.optString("calendarType", "solar"),
            lunarMonth = item.optInt("lunarMonth"), lunarDay = item.optInt("lunarDay"),
            lunarLeap = item.optBoolean("lunarLeap")
        )
    }

    /** 把非自己创建的空间里当月出现的事件并入日历。 */
    private fun publishEvents() {
        val spaceEvents = buildList {
            // Spaces the user owns are skipped; each remaining event is mapped by dayEvent and
            // moved onto its day in the shown month.
            spaces.filter { it.role != "owner" && it.status == "active" }.forEach { room ->
                room.events.forEach { item ->
                    shownDate(item.date, item.yearly)?.let { add(dayEvent(room, item).copy(displayDate = it)) }
                }
            }
        }
        // Rebuilds events from monthEvents each time, so repeated calls never duplicate space
        // events.
        events = (monthEvents + spaceEvents).sortedBy { it.displayDate }
    }

    /** 事件落到 [year]-[month] 的哪一天；这个月没有返 null。 */
    private fun shownDate(date: String, yearly: Boolean): String? {
        // An unparseable date never shows.
        val first = runCatching { LocalDate.parse(date) }.getOrNull() ?: return null
        if (yearly && first.monthValue == month) {
            // Yearly events keep their day, clamped to the month's length: a 31st shows on the
            // 30th of a 30-day month, and a 29th of February on the 28th in a common year.
            val day = first.dayOfMonth.coerceAtMost(YearMonth.of(year, month).lengthOfMonth())
            return LocalDate.of(year, month, day).toString()
        }
        // Non-yearly events show only in their own year and month.
        if (first.year == year && first.monthValue == month) return first.toString()
        return null
    }

    private fun eventPayload(id: String, title: String, note: String, date: String,
                             lunar: Boolean): JSONObject {
        // A date lunarParts cannot read gives zeros; the lunar fields are filled only when lunar
        // is true.
        val parts = runCatching { lunarParts(date) }.getOrDefault(Triple(0, 0, false))
        return JSONObject()
            .put("clientKey", id).put("title", title).put("note", note).put("clock", "")
            .put("date", date).put("yearly", true)
            .put("calendarType", if (lunar) "lunar" else "solar")
            .put("lunarMonth", if (lunar) parts.first else 0)
            .put("lunarDay", if (lunar) parts.second else 0)
            .put("lunarLeap", lunar && parts.third)
    }

    /** 合并当月公历与农历纪念日（同 id 去重），农历纪念日换算成本月的公历日期。 */
    private fun merge(data: JSONObject): List<DayEvent> {
        // A later row with the same id replaces the earlier one; the final list is re-sorted by
        // displayDate anyway.
        val byId = linkedMapOf<String, DayEvent>()
        val solar = data.optJSONArray("events")
        if (solar != null) for (i in 0 until solar.length()) {
            val e = eventOf(solar.getJSONObject(i))
            byId[e.id] = e
        }
        val lunar = data.optJSONArray("lunarEvents")
        if (lunar != null) for (i in 0 until lunar.length()) {
            val e = eventOf(lunar.getJSONObject(i))
            // Each lunar day is converted for the shown year; rows with no solar date are skipped.
            val date = Lunar.solarDate(e.lunarMonth, e.lunarDay, e.lunarLeap, year, zone) ?: continue
            // Only dates inside the shown month are kept: month 3 gives a prefix ending in -03.
            if (date.startsWith("%04d-%02d".format(year, month))) byId[e.id] = e.copy(displayDate = date)
        }
        return byId.values.sortedBy { it.displayDate }
    }

    /**
     * Numeric ids keep their text form from toString; a missing id becomes an empty string.
     */
    internal fun eventOf(item: JSONObject) = DayEvent(
        id = item.opt("id")?.toString() ?: "", title = item.optString("title"), note = item.optString("note"),
        displayDate = item.optString("displayDate"), calendarType = item.optString("calendarType", "solar"),
        lunarMonth = item.optInt("lunarMonth"), lunarDay = item.optInt("lunarDay"),
        lunarLeap = item.optBoolean("lunarLeap")
    )

    /** ChineseCalendar 取月/日/闰。 */
    private fun lunarParts(date: String): Triple<Int, Int, Boolean> {
        // Throws on unparseable text; eventPayload wraps the call, while saveEvent lets launch
        // catch it.
        val localDate = LocalDate.parse(date)
        val calendar = ChineseCalendar(
            TimeZone.getTimeZone(zone.id)
        )
        // The calendar is set to the start of that day in the same zone used elsewhere.
        calendar.timeInMillis = localDate.atStartOfDay(zone).toInstant().toEpochMilli()
        // MONTH counts from 0, hence the +1; IS_LEAP_MONTH is 1 for a leap month.
        return Triple(calendar.get(ChineseCalendar.MONTH) + 1,
            calendar.get(ChineseCalendar.DAY_OF_MONTH),
            calendar.get(ChineseCalendar.IS_LEAP_MONTH) == 1)
    }

    private fun launch(block: suspend () -> Unit) {
        // Wrapper for most actions: busy covers the whole block, and any exception ends it as a
        // toast.
        viewModelScope.launch {
            busy = true
            try { block() }
            catch (e: ApiException) { toast = e.message }
            catch (e: Exception) { toast = e.message ?: "网络异常，请稍后再试" }
            finally { busy = false }
        }
    }

    /**
     * Moves blocking Net work onto the IO dispatcher and resumes on the caller's context.
     */
    internal suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * Title of the shown month in the yyyy年M月 pattern.
     */
    fun monthTitle() = DateTimeFormatter.ofPattern("yyyy年M月").format(LocalDate.of(year, month, 1))
}
