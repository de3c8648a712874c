/*
 * Wraps an HTTP JSON backend for accounts, calendar events, diaries, VIP orders, guides and shared
 * spaces, and keeps the login session in SharedPreferences. Public methods build a JSON body or
 * query string and send it through get or post. Those add headers through headers, then execute
 * runs the call synchronously on OkHttp and returns the response's "data" object or throws
 * ApiException. loginPhone writes the session fields through saveSession, and headers reads uid
 * and ticket back for every authenticated request. Because calls block for up to the 25 second
 * timeout, callers must run them off the Android main thread.
 */
package com.pritevan.zhaoxi.data

import android.content.Context
import java.net.URLEncoder
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every instance opens the same "zhaoxi" preferences file, so separate Net objects share one
 * session.
 */
class Net(context: Context) {
    private val prefs = context.getSharedPreferences("zhaoxi", Context.MODE_PRIVATE)
    /**
     * callTimeout limits the whole call, including connecting, redirects and reading the body, not
     * just one phase.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(25, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Each session property reads prefs on every get and writes with apply(), so a new value is
     * visible at once while the disk write finishes later.
     */
    var uid: String
        get() = prefs.getString("uid", "").orEmpty()
        set(value) = prefs.edit().putString("uid", value).apply()

    var ticket: String
        get() = prefs.getString("ticket", "").orEmpty()
        set(value) = prefs.edit().putString("ticket", value).apply()

    var nickname: String
        get() = prefs.getString("nickname", "").orEmpty()
        set(value) = prefs.edit().putString("nickname", value).apply()

    var guideDone: Boolean
        get() = prefs.getBoolean("guideDone", false)
        set(value) = prefs.edit().putBoolean("guideDone", value).apply()

    /**
     * Milliseconds since the epoch; the default 0 makes isVip false.
     */
    var vipExpire: Long
        get() = prefs.getLong("vipExpire", 0L)
        set(value) = prefs.edit().putLong("vipExpire", value).apply()

    /**
     * Both values must be present: a uid without a ticket still counts as logged out.
     */
    val loggedIn: Boolean get() = uid.isNotEmpty() && ticket.isNotEmpty()

    val isVip: Boolean get() = vipExpire > System.currentTimeMillis()

    /**
     * Only the local copy written by saveDiaryPassword; the server is not asked.
     */
    val diaryLocked: Boolean get() = prefs.getBoolean("diaryLock", false)

    /// 本机保存的日记锁密码。
    fun diaryPassword(): String = prefs.getString("diaryPassword", "").orEmpty()

    /// 当前设备的时区 ID。
    fun zone(): String = TimeZone.getDefault().id

    /**
     * Only the five session keys are removed; diaryLock and diaryPassword survive a logout.
     */
    fun clearSession() {
        prefs.edit().remove("uid").remove("ticket").remove("nickname").remove("guideDone").remove("vipExpire").apply()
    }

    fun sendCode(phone: String) {
        post("/account/sms/send", JSONObject().put("phone", phone), auth = false)
    }

    /**
     * Uses register type 1 with phone and SMS code; the returned data is stored as the session
     * before it is handed back.
     */
    fun loginPhone(phone: String, code: String): JSONObject {
        val body = JSONObject()
            .put("type", 1)
            .put("timeZone", zone())
            .put("phoneRegisterParam", JSONObject().put("phone", phone).put("code", code))
        return post("/account/register", body, auth = false).also { saveSession(it) }
    }

    fun logout() {
        // A failed server logout is ignored so the local session is still cleared, for example
        // when offline.
        try { post("/account/logout", JSONObject()) } catch (_: Exception) {}
        clearSession()
    }

    fun deleteAccount() {
        // If the server call throws, clearSession is skipped and the user stays logged in locally.
        post("/account/delete", JSONObject())
        clearSession()
    }

    /**
     * The zone ID is URL-encoded because it contains a slash, e.g. "Asia/Shanghai" is sent as
     * "Asia%2FShanghai".
     */
    fun month(year: Int, month: Int): JSONObject =
        get("/event/month?year=$year&month=$month&timeZone=${enc(zone())}")

    /// 新增或修改一项日程。有 id 即修改、无 id 即新增；calendarType=solar/lunar，lunar 时用农历字段。
    fun saveEvent(id: String?, title: String, note: String, date: String,
                  lunar: Boolean, lunarMonth: Int, lunarDay: Int, lunarLeap: Boolean): JSONObject {
        // For solar events the lunar fields are still sent, as 0, 0 and false; lunarLeap is true
        // only when lunar is also true.
        val body = JSONObject()
            .put("title", title).put("note", note).put("civilDate", date)
            .put("timeZone", zone())
            .put("calendarType", if (lunar) "lunar" else "solar")
            .put("lunarMonth", if (lunar) lunarMonth else 0)
            .put("lunarDay", if (lunar) lunarDay else 0)
            .put("lunarLeap", lunar && lunarLeap)
        // A null or blank id leaves the key out, which saves the event as a new one.
        if (!id.isNullOrBlank()) body.put("id", id)
        return post("/event/save", body)
    }

    fun refreshProfile() {
        // When logged out nothing is fetched and the cached profile is kept.
        if (!loggedIn) return
        val data = get("/account/profile")
        // Missing fields overwrite the cache with defaults: "", false and 0.
        nickname = data.optString("nickname")
        guideDone = data.optBoolean("guideDone")
        vipExpire = data.optLong("vipExpire")
    }

    fun speechToken(): JSONObject = get("/speech/token")

    fun createAlipayOrder(productId: String): JSONObject =
        post("/order/create", JSONObject().put("productId", productId))

    fun confirmAlipay(tradeNo: String): JSONObject =
        post("/order/alipay/confirm", JSONObject().put("tradeNo", tradeNo)).also {
            // vipExpire is replaced only when the response carries it, so a confirmation without
            // it keeps the old expiry.
            if (it.has("vipExpire")) vipExpire = it.optLong("vipExpire")
        }

    fun vipProducts(): List<VipProduct> {
        val data = get("/vip/products")
        // A missing products array gives an empty list; missing item fields become "" or 0.
        val products = data.optJSONArray("products") ?: return emptyList()
        return (0 until products.length()).map {
            val item = products.getJSONObject(it)
            VipProduct(item.optString("id"), item.optString("title"), item.optString("detail"), item.optString("price"), item.optInt("days"))
        }
    }

    /// 拉取已写日记的日期集合。
    fun diaryDates(): Set<String> {
        val data = get("/diary/dates")
        val days = data.optJSONArray("days") ?: return emptySet()
        // Duplicate dates collapse into one entry through toSet.
        return (0 until days.length()).map { days.getJSONObject(it).optString("date") }.toSet()
    }

    /// 保存日记锁设置：提交到后端，并写入本机（关闭时清空本机密码）。
    fun saveDiaryPassword(enabled: Boolean, password: String) {
        // The backend is updated first; if it throws, the local lock settings stay unchanged.
        post("/diary/password", JSONObject().put("enabled", enabled).put("password", password))
        prefs.edit()
            .putBoolean("diaryLock", enabled)
            .putString("diaryPassword", if (enabled) password else "")
            .apply()
    }

    fun deleteEvent(id: String) {
        post("/event/delete", JSONObject().put("id", id))
    }

    /// 提交引导中选择的类别。
    fun guideSelect(category: String): JSONObject =
        post("/guide/select", JSONObject().put("category", category).put("timeZone", zone()))

    /// 标记所选预设；后端返回 guideDone 时记下引导已完成。
    fun guideMark(category: String, ids: List<Long>) {
        val array = JSONArray()
        // IDs are copied in list order; an empty list sends an empty presetIds array.
        for (id in ids) array.put(id)
        val data = post(
            "/event/mark",
            JSONObject().put("category", category).put("timeZone", zone()).put("presetIds", array)
        )
        // This only ever sets the flag to true; a false reply leaves an earlier true in place.
        if (data.optBoolean("guideDone")) guideDone = true
    }

    /// 结束引导。
    fun guideFinish(category: String) {
        post("/guide/finish", JSONObject().put("category", category))
        // Runs only after the post succeeds, because post throws on failure.
        guideDone = true
    }

    fun feedback(content: String, phone: String, wechat: String) {
        post("/feedback", JSONObject().put("content", content).put("phone", phone).put("wechat", wechat))
    }

    /**
     * A missing text field returns "".
     */
    fun diary(date: String): String = get("/diary?date=$date").optString("text")

    fun saveDiary(date: String, text: String) {
        // images is always sent as an empty array.
        val json = JSONObject().put("date", date).put("text", text).put("images", JSONArray()).toString()
        // Unlike post, the JSON is encrypted by DiaryCipher and sent as raw bytes, so execute and
        // the auth headers are reused directly.
        val body = DiaryCipher.encrypt(json.toByteArray()).toRequestBody("application/octet-stream".toMediaType())
        execute(headers(Request.Builder().url("$BASE/diary/save")).post(body).build())
    }

    /// 返回全部日程。
    fun allEvents(): JSONObject = get("/event/all")

    // ===== 共享空间 =====

    fun spaceFeed(): JSONObject = get("/space/feed")

    fun spaceCreate(name: String, items: JSONArray): JSONObject =
        post("/space/create", JSONObject().put("name", name).put("items", items))

    fun spaceJoin(code: String, role: String): JSONObject =
        post("/space/join", JSONObject().put("code", code).put("role", role))

    fun spaceDelete(spaceId: Long): JSONObject =
        post("/space/delete", JSONObject().put("spaceId", spaceId))

    fun spaceDecide(memberId: Long, accept: Boolean): JSONObject =
        post("/space/member/decide", JSONObject().put("memberId", memberId).put("accept", accept))

    fun spaceKick(memberId: Long): JSONObject =
        post("/space/member/kick", JSONObject().put("memberId", memberId))

    fun spaceRole(memberId: Long, role: String): JSONObject =
        post("/space/member/role", JSONObject().put("memberId", memberId).put("role", role))

    fun spaceAlias(spaceId: Long, alias: String): JSONObject =
        post("/space/member/alias", JSONObject().put("spaceId", spaceId).put("alias", alias))

    /**
     * The caller's body is sent unchanged, so the caller must supply every field the endpoint
     * needs.
     */
    fun spaceShare(body: JSONObject): JSONObject = post("/space/event/share", body)

    fun spaceUnshare(spaceId: Long, clientKey: String): JSONObject =
        post("/space/event/unshare", JSONObject().put("spaceId", spaceId).put("clientKey", clientKey))

    fun spaceSync(spaceId: Long, items: JSONArray): JSONObject =
        post("/space/event/sync", JSONObject().put("spaceId", spaceId).put("items", items))

    fun spaceEventSave(body: JSONObject): JSONObject = post("/space/event/save", body)

    fun spaceEventDelete(id: Long): JSONObject =
        post("/space/event/delete", JSONObject().put("id", id))

    fun spaceChangeDecide(changeId: Long, accept: Boolean, syncLocal: Boolean): JSONObject =
        post("/space/change/decide", JSONObject().put("changeId", changeId).put("accept", accept).put("syncLocal", syncLocal))

    private fun saveSession(data: JSONObject) {
        // opt().toString() keeps a numeric uid as text, e.g. 1024 becomes "1024"; a missing uid
        // becomes "".
        uid = data.opt("uid")?.toString().orEmpty()
        ticket = data.optString("ticket")
        nickname = data.optString("nickname")
        guideDone = data.optBoolean("guideDone")
        vipExpire = data.optLong("vipExpire")
    }

    /**
     * GET requests always send the auth headers when they are stored.
     */
    private fun get(path: String): JSONObject =
        execute(headers(Request.Builder().url("$BASE$path")).get().build())

    private fun post(path: String, body: JSONObject, auth: Boolean = true): JSONObject =
        execute(headers(Request.Builder().url("$BASE$path"), auth).post(body.toString().toRequestBody(jsonType)).build())

    /**
     * Accept-Language is always set; uid and ticket are added only when auth is true and the value
     * is non-empty.
     */
    private fun headers(builder: Request.Builder, auth: Boolean = true): Request.Builder {
        builder.header("Accept-Language", "zh-Hans")
        if (auth && uid.isNotEmpty()) builder.header("uid", uid)
        if (auth && ticket.isNotEmpty()) builder.header("ticket", ticket)
        return builder
    }

    private fun execute(request: Request): JSONObject {
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Only a body starting with "{" is parsed; org.json throws JSONException for a
            // malformed one.
            val json = if (text.startsWith("{")) JSONObject(text) else JSONObject()
            // Without a code field, HTTP success counts as 0 and failure as the HTTP status. E.g.
            // a 500 with an HTML body gives 500 and throws "请求失败". A 200 with {"code":5,"msg":"x"}
            // throws "x".
            val code = json.optInt("code", if (response.isSuccessful) 0 else response.code)
            if (!response.isSuccessful || code != 0) {
                throw ApiException(json.optString("msg").ifBlank { "请求失败" })
            }
            // A data value that is missing, null or an array yields an empty object rather than an
            // error.
            return json.opt("data") as? JSONObject ?: JSONObject()
        }
    }

    /**
     * Encodes with form rules, so spaces become "+".
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * BASE is a getter, so the property is read on every request and a change applies to the next
     * call.
     */
    companion object {
        /** The backend; the system property zhaoxi.api points it elsewhere, such as the stand-in in stubs/. */
        private val BASE: String get() = System.getProperty("zhaoxi.api") ?: "https://api.example/timer"
    }
}
