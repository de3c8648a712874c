package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The space-picking page: it lists the day events not yet shared to a room, lets the user
// tick some of them, and shares the ticked ones.
@Composable
fun SpacePickPage(model: AppModel, sid: Long) {
    val space = model.space(sid)
    var all by remember { mutableStateOf<List<DayEvent>>(emptyList()) }
    var picked by remember { mutableStateOf(setOf<String>()) }
    // This effect is registered before the early return below, so it still runs and leaves the
    // page when the space is gone.
    LaunchedEffect(space) { if (space == null) model.pop() }
    // Keyed on Unit, this loads once per page entry; the list stays empty until the callback fills
    // it.
    LaunchedEffect(Unit) { model.loadAllEvents { all = it } }
    if (space == null) return
    // Events are matched by comparing each event's id with the space's clientKey values, so events
    // already in this room are hidden from the list.
    val shared = space.events.map { it.clientKey }.toSet()
    Page("添加日子", onBack = model::pop) {
        all.filter { it.id !in shared }.forEach { e ->
            val placed = model.placement(e.id)
            // An event placed in this same space stays selectable; only one placed in another
            // space is greyed and locked.
            val elsewhere = placed != null && placed.spaceId != space.id
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(e.title, color = if (elsewhere) des else ink)
                    Text(if (elsewhere) "已在「${placed?.spaceName}」" else e.displayDate, fontSize = 12.sp, color = des)
                }
                Checkbox(
                    checked = e.id in picked,
                    enabled = !elsewhere,
                    onCheckedChange = { on -> picked = if (on) picked + e.id else picked - e.id },
                )
            }
        }
        // An empty selection shows a toast instead of sharing.
        Button(
            onClick = {
                val items = all.filter { it.id in picked }
                if (items.isEmpty()) model.setToast("先选一条") else model.sharePicked(space.id, model.eventItems(items))
            },
            colors = ButtonDefaults.buttonColors(containerColor = accent),
            modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
        ) { Text("放进空间") }
    }
}
