/*
 * Removes an event, via spaceEventDelete for space events or deleteEvent plus a best-effort
 * unshare for local ones, then pops the screen and refreshes.
 */
package com.pritevan.zhaoxi.ui

suspend fun deleteEventFlow(ev: DayEvent, model: AppModel) {
    if (ev.spaceEventId.isNotEmpty()) {
        val d = model.io { model.net.spaceEventDelete(ev.spaceEventId.toLongOrNull() ?: 0L) }
        model.applyFeed(d); model.toast = if (d.optBoolean("pendingChange")) "已发给创建者" else "已移出空间"
    } else {
        // The placement is looked up before the delete call runs.
        val p = model.placement(ev.id)
        model.io { model.net.deleteEvent(ev.id) }
        // Unsharing from the space is best effort; failures are ignored.
        if (p != null) runCatching { model.applyFeed(model.io { model.net.spaceUnshare(p.spaceId, ev.id) }) }
    }
    model.pop(); model.refresh()
}
