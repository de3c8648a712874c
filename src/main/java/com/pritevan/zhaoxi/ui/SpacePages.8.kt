package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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

// The SpaceChangePage screen shows one pending change to a shared space
// and lets the user accept or reject it.
@Composable
fun SpaceChangePage(model: AppModel, roomId: Long, changeId: Long) {
    val space = model.space(roomId)
    // Null when the space is missing or holds no change with this id.
    val change = space?.changes?.find { it.id == changeId }
    // Starts unchecked whenever the page enters composition. Recomposition keeps the value.
    var syncLocal by remember { mutableStateOf(false) }
    // Leave the page once the space or the change is gone.
    LaunchedEffect(space, change) { if (space == null || change == null) model.pop() }
    // This return comes after the effect is registered, so a missing space or change still
    // triggers pop, and nothing below renders with null values.
    if (space == null || change == null) return

    Page(title = "这份修改", onBack = model::pop) {
        // A delete shows only the old title. Any other kind lists title, note and date through
        // DiffLine.
        if (change.kind == "delete") {
            Text("${change.author} 想删除「${change.before?.title.orEmpty()}」", color = ink)
        } else {
            DiffLine("标题", change.before?.title, change.after?.title)
            DiffLine("备注", change.before?.note, change.after?.note)
            DiffLine("日期", change.before?.date, change.after?.date)
        }
        Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = syncLocal, onCheckedChange = { syncLocal = it })
            Column {
                Text("是否同步本地事件", color = ink)
                Text("勾选后，本机日历里的这条也会一起改。不勾选就只改空间里的。", color = des, fontSize = 12.sp)
            }
        }
        Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = { model.decideChange(change.id, true, syncLocal) }, colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text("同意") }
            // Rejecting always passes false for the local sync flag, whatever the checkbox shows.
            Text("拒绝", modifier = Modifier.padding(start = 20.dp, top = 12.dp).clickable { model.decideChange(change.id, false, false) }, color = des)
        }
    }
}
