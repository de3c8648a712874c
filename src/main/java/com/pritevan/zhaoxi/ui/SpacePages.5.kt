package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SpaceEventsPage(model: AppModel, spaceId: Long) {
    val room = model.space(spaceId)
    // Keyed on room, so the page pops once the lookup turns null; the return below stops rendering
    // until then.
    LaunchedEffect(room) { if (room == null) model.pop() }
    if (room == null) return
    // Both "owner" and "edit" may remove events, but only an owner gets the add action.
    val editable = room.role == "owner" || room.role == "edit"
    Page("分享的事件", { model.pop() }, if (room.role == "owner") "添加" else null, { model.push(Screen.SpacePick(room.id)) }) {
        if (room.events.isEmpty()) Text("还没有分享的日子", color = des)
        room.events.forEach { ev ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).clickable { model.push(Screen.Editor(ev.date, model.dayEvent(room, ev))) }) {
                    Text(ev.title, color = ink, fontSize = 16.sp)
                    Text(ev.date, color = des, fontSize = 12.sp)
                }
                if (editable) Text("移出", color = accent, modifier = Modifier.clickable {
                    // An owner with a client key unshares the event by that key; other editors, or
                    // events with an empty key, are removed by shared id.
                    if (room.role == "owner" && ev.clientKey.isNotEmpty()) model.unshare(room.id, ev.clientKey) else model.removeShared(ev.id)
                })
            }
        }
    }
}

// Clears the selected member and saves the new alias for the room.
private fun setRoomAlias(model: AppModel, room: SpaceRoom, state: MutableState<SpaceMember?>, text: String) { state.value = null; model.setAlias(room.id, text) }
