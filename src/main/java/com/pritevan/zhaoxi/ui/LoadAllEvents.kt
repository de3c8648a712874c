/*
 * Fetches all events and passes them to done, and a failed fetch or a missing events array gives
 * an empty list.
 */
package com.pritevan.zhaoxi.ui

suspend fun loadAllEvents(model: AppModel, done: (List<DayEvent>) -> Unit) {
    val a = runCatching {
        val g = model.io { model.net.allEvents() }
        g.optJSONArray("events")
    }.getOrNull()
    val list = buildList {
        if (a != null) for (i in 0 until a.length()) add(model.eventOf(a.getJSONObject(i)))
    }
    done(list)
}
