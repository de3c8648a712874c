// Stand-in for the app's backend (Net's https://api.example/timer), which can't be had here: a small
// HTTP server on this machine that keeps its data in memory and serves every path Net calls.
// Replies are {"code": 0, "data": {...}}; a failure has another code and msg. SMS is a sign-in
// service, so a sign-in code is printed on the console instead of being sent.
package standin

import java.net.InetAddress
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class Backend {
    class Failure(val code: Int, message: String) : Exception(message)
    class User(val uid: Long, val phone: String) {
        var guideDone = false
        var vipExpire = 0L
        var diaryLock = false
        var diaryPassword = ""
        val nickname get() = "用户" + phone.takeLast(4)
    }
    class Order(val tradeNo: String, val uid: Long, val productId: String) { var paid = false }
    class Member(val id: Long, val uid: Long, var role: String, var status: String) { var alias = "" }
    class Change(val id: Long, val eventId: Long, val kind: String, val author: Long, val before: JSONObject, val after: JSONObject)
    class Space(val id: Long, val owner: Long, val name: String, val code: String) {
        val members = mutableListOf<Member>()
        val days = mutableListOf<JSONObject>()
        val changes = mutableListOf<Change>()
    }

    private val server = MockWebServer()
    private var nextId = 1L
    private var revision = 1L
    val codes = mutableMapOf<String, String>()
    val users = mutableMapOf<Long, User>()
    private val tickets = mutableMapOf<String, Long>()
    val events = mutableMapOf<Long, JSONObject>()
    val diaries = mutableMapOf<Pair<Long, String>, String>()
    val feedback = mutableListOf<JSONObject>()
    val orders = mutableMapOf<String, Order>()
    val spaces = mutableListOf<Space>()
    /** Tokens handed out by /speech/token; the speech stand-in accepts these alone. */
    val speechTokens: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    private val presets = mapOf(
        "公历节日" to listOf("元旦" to "01-01", "情人节" to "02-14", "劳动节" to "05-01", "国庆节" to "10-01", "圣诞节" to "12-25"),
        "国际日" to listOf("地球日" to "04-22", "读书日" to "04-23", "儿童节" to "06-01", "教师节" to "09-10"),
    )
    private val products = listOf(
        JSONObject().put("id", "month").put("title", "月度会员").put("detail", "30 天，不限空间人数").put("price", "¥12").put("days", 30),
        JSONObject().put("id", "year").put("title", "年度会员").put("detail", "365 天，不限空间人数").put("price", "¥98").put("days", 365),
    )

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the base URL for zhaoxi.api. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@Backend) { answer(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}/timer"
    }

    fun stop() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath.removePrefix("/timer")
        val raw = request.body.readByteArray()
        val body = if (request.method == "POST" && path != "/diary/save" && raw.isNotEmpty()) JSONObject(String(raw)) else JSONObject()
        val reply = try {
            JSONObject().put("code", 0).put("data", route(path, url.queryParameter("year"), url.queryParameter("month"),
                url.queryParameter("date"), body, raw, request.getHeader("uid"), request.getHeader("ticket")))
        } catch (e: Failure) {
            JSONObject().put("code", e.code).put("msg", e.message)
        }
        return MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(reply.toString())
    }

    private fun route(path: String, year: String?, month: String?, date: String?, body: JSONObject, raw: ByteArray,
                      uidHeader: String?, ticket: String?): JSONObject {
        when (path) {
            "/account/sms/send" -> {
                val phone = body.optString("phone")
                if (!phone.matches(Regex("1\\d{10}"))) throw Failure(400, "手机号不对")
                val code = (100000..999999).random().toString()
                codes[phone] = code
                println("[backend] 验证码 $phone: $code")
                return JSONObject()
            }
            "/account/register" -> {
                val param = body.optJSONObject("phoneRegisterParam") ?: JSONObject()
                val phone = param.optString("phone")
                if (codes[phone] == null || codes[phone] != param.optString("code")) throw Failure(400, "验证码不对")
                codes.remove(phone)
                val user = users.values.firstOrNull { it.phone == phone } ?: User(nextId++, phone).also { users[it.uid] = it }
                val value = UUID.randomUUID().toString()
                tickets[value] = user.uid
                return profile(user).put("uid", user.uid).put("ticket", value)
            }
        }
        val me = uidHeader?.toLongOrNull()?.takeIf { ticket != null && tickets[ticket] == it }?.let { users[it] }
            ?: throw Failure(401, "请先登录")
        when (path) {
            "/account/profile" -> return profile(me)
            "/account/logout" -> tickets.remove(ticket)
            "/account/delete" -> {
                users.remove(me.uid)
                tickets.values.removeAll { it == me.uid }
                events.values.removeAll { it.getLong("uid") == me.uid }
                diaries.keys.removeAll { it.first == me.uid }
                spaces.removeAll { it.owner == me.uid }
                spaces.forEach { room -> room.members.removeAll { it.uid == me.uid } }
                revision++
            }
            "/event/save" -> {
                val id = body.optString("id").toLongOrNull()
                val old = id?.let { events[it] }
                if (id != null && (old == null || old.getLong("uid") != me.uid)) throw Failure(404, "这一天不在了")
                val saved = dayFields(body, JSONObject()).put("id", id ?: nextId++).put("uid", me.uid)
                events[saved.getLong("id")] = saved
                return JSONObject().put("id", saved.getLong("id"))
            }
            "/event/delete" -> events.remove(body.optString("id").toLongOrNull()?.takeIf { events[it]?.getLong("uid") == me.uid })
            "/event/month" -> {
                val y = year?.toIntOrNull() ?: throw Failure(400, "缺少年份")
                val m = month?.toIntOrNull() ?: throw Failure(400, "缺少月份")
                val solar = JSONArray()
                val lunar = JSONArray()
                mine(me).forEach { event ->
                    if (event.getString("calendarType") == "lunar") lunar.put(shown(event, event.getString("civilDate")))
                    else {
                        val day = LocalDate.parse(event.getString("civilDate"))
                        if (day.monthValue == m) {
                            solar.put(shown(event, LocalDate.of(y, m, minOf(day.dayOfMonth, YearMonth.of(y, m).lengthOfMonth())).toString()))
                        }
                    }
                }
                return JSONObject().put("events", solar).put("lunarEvents", lunar)
            }
            "/event/all" -> return JSONObject().put("events", JSONArray(mine(me).map { shown(it, it.getString("civilDate")) }))
            "/guide/select" -> {
                val items = presets[body.optString("category")] ?: throw Failure(404, "没有这一类")
                val thisYear = LocalDate.now().year
                return JSONObject().put("items", JSONArray(items.mapIndexed { index, (title, day) ->
                    JSONObject().put("presetId", presetId(body.optString("category"), index)).put("title", title).put("civilDate", "$thisYear-$day")
                }))
            }
            "/event/mark" -> {
                val items = presets[body.optString("category")] ?: throw Failure(404, "没有这一类")
                val ids = body.optJSONArray("presetIds") ?: JSONArray()
                val thisYear = LocalDate.now().year
                items.forEachIndexed { index, (title, day) ->
                    if ((0 until ids.length()).any { ids.getLong(it) == presetId(body.optString("category"), index) }) {
                        val id = nextId++
                        events[id] = JSONObject().put("id", id).put("uid", me.uid).put("title", title).put("note", "")
                            .put("civilDate", "$thisYear-$day").put("calendarType", "solar")
                            .put("lunarMonth", 0).put("lunarDay", 0).put("lunarLeap", false)
                    }
                }
                me.guideDone = true
                return JSONObject().put("guideDone", true)
            }
            "/guide/finish" -> me.guideDone = true
            "/diary/save" -> {
                val json = JSONObject(String(decrypt(raw)))
                diaries[me.uid to json.getString("date")] = json.optString("text")
            }
            "/diary" -> return JSONObject().put("text", diaries[me.uid to date.orEmpty()].orEmpty())
            "/diary/dates" -> return JSONObject().put("days", JSONArray(diaries.keys.filter { it.first == me.uid }.map { JSONObject().put("date", it.second) }))
            "/diary/password" -> {
                me.diaryLock = body.optBoolean("enabled")
                me.diaryPassword = if (me.diaryLock) body.optString("password") else ""
            }
            "/feedback" -> {
                if (body.optString("content").isBlank()) throw Failure(400, "写一句想说的话")
                feedback.add(JSONObject().put("uid", me.uid).put("content", body.optString("content"))
                    .put("phone", body.optString("phone")).put("wechat", body.optString("wechat")))
            }
            "/vip/products" -> return JSONObject().put("products", JSONArray(products))
            "/order/create" -> {
                if (products.none { it.getString("id") == body.optString("productId") }) throw Failure(404, "没有这个会员档位")
                val order = Order("T" + (nextId++), me.uid, body.optString("productId"))
                orders[order.tradeNo] = order
                return JSONObject().put("tradeNo", order.tradeNo).put("orderString", "out_trade_no=${order.tradeNo}&product=${order.productId}")
            }
            "/order/alipay/confirm" -> {
                val order = orders[body.optString("tradeNo")]?.takeIf { it.uid == me.uid } ?: throw Failure(404, "没有这笔订单")
                if (!order.paid) throw Failure(402, "还没有查到付款")
                val days = products.first { it.getString("id") == order.productId }.getInt("days")
                me.vipExpire = maxOf(me.vipExpire, System.currentTimeMillis()) + days * 86_400_000L
                return JSONObject().put("vipExpire", me.vipExpire)
            }
            "/speech/token" -> {
                val token = UUID.randomUUID().toString().replace("-", "")
                speechTokens.add(token)
                return JSONObject().put("token", token).put("appKey", "standin")
            }
            else -> return spaceCall(path, me, body)
        }
        return JSONObject()
    }

    private fun spaceCall(path: String, me: User, body: JSONObject): JSONObject {
        val extra = JSONObject()
        when (path) {
            "/space/feed" -> return feed(me)
            "/space/create" -> {
                val name = body.optString("name").trim()
                if (name.isEmpty()) throw Failure(400, "给空间起个名字")
                var code: String
                do { code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") } while (spaces.any { it.code == code })
                val room = Space(nextId++, me.uid, name, code)
                room.members.add(Member(nextId++, me.uid, "owner", "active"))
                addItems(room, body.optJSONArray("items"))
                spaces.add(room)
            }
            "/space/join" -> {
                val room = spaces.firstOrNull { it.code == body.optString("code").trim().uppercase() } ?: throw Failure(404, "没有这个空间码")
                val role = if (body.optString("role") == "edit") "edit" else "view"
                val member = room.members.firstOrNull { it.uid == me.uid }
                when {
                    member == null -> room.members.add(Member(nextId++, me.uid, role, "pending"))
                    member.status == "active" -> throw Failure(409, "已经在这个空间里了")
                    else -> { member.role = role; member.status = "pending" }
                }
            }
            "/space/delete" -> spaces.remove(owned(me, body.optLong("spaceId")))
            "/space/member/decide", "/space/member/kick", "/space/member/role" -> {
                val room = spaces.firstOrNull { r -> r.members.any { it.id == body.optLong("memberId") } } ?: throw Failure(404, "没有这个人")
                owned(me, room.id)
                val member = room.members.first { it.id == body.optLong("memberId") }
                if (member.role == "owner") throw Failure(403, "不能改创建者")
                when (path) {
                    "/space/member/decide" -> member.status = if (body.optBoolean("accept")) "active" else "rejected"
                    "/space/member/kick" -> member.status = "kicked"
                    else -> member.role = if (body.optString("role") == "edit") "edit" else "view"
                }
            }
            "/space/member/alias" -> {
                val member = spaces.firstOrNull { it.id == body.optLong("spaceId") }?.members?.firstOrNull { it.uid == me.uid }
                    ?: throw Failure(404, "不在这个空间里")
                member.alias = body.optString("alias").trim().take(8)
            }
            "/space/event/share", "/space/event/sync" -> {
                val room = owned(me, body.optLong("spaceId"))
                addItems(room, if (path == "/space/event/share") JSONArray().put(body) else body.optJSONArray("items"))
            }
            "/space/event/unshare" -> owned(me, body.optLong("spaceId")).days.removeAll { it.optString("clientKey") == body.optString("clientKey") }
            "/space/event/save", "/space/event/delete" -> {
                val room = spaces.firstOrNull { r -> r.days.any { it.getLong("id") == body.optLong("id") } } ?: throw Failure(404, "这一天不在空间里了")
                val day = room.days.first { it.getLong("id") == body.optLong("id") }
                val role = room.members.firstOrNull { it.uid == me.uid && it.status == "active" }?.role
                val after = if (path == "/space/event/save") spaceDay(body, JSONObject(day.toString())) else JSONObject()
                when (role) {
                    "owner" -> if (path == "/space/event/save") spaceDay(body, day) else room.days.remove(day)
                    "edit" -> {
                        room.changes.add(Change(nextId++, day.getLong("id"), if (path == "/space/event/save") "edit" else "delete", me.uid, JSONObject(day.toString()), after))
                        extra.put("pendingChange", true)
                    }
                    else -> throw Failure(403, "只能查看，不能改")
                }
            }
            "/space/change/decide" -> {
                val room = spaces.firstOrNull { r -> r.changes.any { it.id == body.optLong("changeId") } } ?: throw Failure(404, "这份修改不在了")
                owned(me, room.id)
                val change = room.changes.first { it.id == body.optLong("changeId") }
                room.changes.remove(change)
                val day = room.days.firstOrNull { it.getLong("id") == change.eventId }
                if (body.optBoolean("accept") && day != null) {
                    if (change.kind == "delete") room.days.remove(day) else spaceDay(change.after, day)
                    if (body.optBoolean("syncLocal")) {
                        val sync = JSONObject().put("clientKey", day.optString("clientKey")).put("remove", change.kind == "delete")
                        for (key in listOf("title", "note", "date", "calendarType", "lunarMonth", "lunarDay", "lunarLeap")) sync.put(key, day.opt(key))
                        extra.put("syncEvent", sync)
                    }
                }
            }
            else -> throw Failure(404, "没有这个接口")
        }
        revision++
        val reply = feed(me)
        extra.keys().forEach { reply.put(it, extra.get(it)) }
        return reply
    }

    private fun owned(me: User, spaceId: Long): Space =
        spaces.firstOrNull { it.id == spaceId && it.owner == me.uid } ?: throw Failure(403, "只有创建者可以这样做")

    private fun addItems(room: Space, items: JSONArray?) {
        if (items == null) return
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val day = room.days.firstOrNull { it.optString("clientKey") == item.optString("clientKey") && item.optString("clientKey").isNotEmpty() }
            if (day != null) spaceDay(item, day)
            else room.days.add(spaceDay(item, JSONObject().put("id", nextId++).put("clientKey", item.optString("clientKey"))))
        }
    }

    private fun spaceDay(from: JSONObject, to: JSONObject): JSONObject {
        for (key in listOf("title", "note", "date", "calendarType")) to.put(key, from.optString(key, to.optString(key)))
        to.put("yearly", from.optBoolean("yearly", to.optBoolean("yearly", true)))
        for (key in listOf("lunarMonth", "lunarDay")) to.put(key, from.optInt(key, to.optInt(key)))
        return to.put("lunarLeap", from.optBoolean("lunarLeap", to.optBoolean("lunarLeap")))
    }

    private fun feed(me: User): JSONObject {
        val rooms = JSONArray()
        spaces.forEach { room ->
            val mine = room.members.firstOrNull { it.uid == me.uid } ?: return@forEach
            val active = room.members.filter { it.status == "active" }
            rooms.put(JSONObject().put("id", room.id).put("name", room.name).put("code", room.code)
                .put("role", mine.role).put("status", mine.status)
                .put("memberCount", active.size).put("pendingCount", room.members.count { it.status == "pending" })
                .put("eventCount", room.days.size)
                .put("members", JSONArray(room.members.map {
                    JSONObject().put("id", it.id).put("uid", it.uid).put("role", it.role).put("status", it.status)
                        .put("nickname", it.alias.ifEmpty { users[it.uid]?.nickname.orEmpty() })
                }))
                .put("events", JSONArray(room.days.map { JSONObject(it.toString()) }))
                .put("changes", JSONArray(room.changes.map {
                    JSONObject().put("id", it.id).put("eventId", it.eventId).put("kind", it.kind)
                        .put("author", room.members.firstOrNull { m -> m.uid == it.author }?.alias?.ifEmpty { null } ?: users[it.author]?.nickname.orEmpty())
                        .put("before", it.before).put("after", it.after)
                })))
        }
        return JSONObject().put("revision", revision).put("spaces", rooms)
    }

    private fun profile(user: User) = JSONObject().put("nickname", user.nickname).put("guideDone", user.guideDone).put("vipExpire", user.vipExpire)

    private fun mine(me: User) = events.values.filter { it.getLong("uid") == me.uid }.sortedBy { it.getString("civilDate") }

    private fun shown(event: JSONObject, displayDate: String) = JSONObject(event.toString()).put("displayDate", displayDate).apply { remove("uid") }

    private fun presetId(category: String, index: Int) = (presets.keys.indexOf(category) + 1) * 100L + index

    private fun dayFields(from: JSONObject, to: JSONObject): JSONObject {
        val date = from.optString("civilDate")
        if (from.optString("title").isBlank() || runCatching { LocalDate.parse(date) }.isFailure) throw Failure(400, "请填写标题和日期")
        return to.put("title", from.optString("title")).put("note", from.optString("note")).put("civilDate", date)
            .put("calendarType", if (from.optString("calendarType") == "lunar") "lunar" else "solar")
            .put("lunarMonth", from.optInt("lunarMonth")).put("lunarDay", from.optInt("lunarDay")).put("lunarLeap", from.optBoolean("lunarLeap"))
    }

    /** The diary body: a 12-byte nonce, then AES-GCM with the key the app's DiaryCipher holds. */
    private fun decrypt(raw: ByteArray): ByteArray {
        if (raw.size < 28) throw Failure(400, "日记内容不对")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec("zhaoxi-diary-key".toByteArray(), "AES"), GCMParameterSpec(128, raw, 0, 12))
        return runCatching { cipher.doFinal(raw, 12, raw.size - 12) }.getOrElse { throw Failure(400, "日记内容不对") }
    }
}
