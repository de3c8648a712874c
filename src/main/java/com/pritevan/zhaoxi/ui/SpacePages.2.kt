package com.pritevan.zhaoxi.ui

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
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 选择日子创建空间
@Composable
fun SpaceCreatePage(model: AppModel) {
    var name by remember { mutableStateOf(TextFieldValue("")) }
    var events by remember { mutableStateOf<List<DayEvent>>(emptyList()) }
    var picked by remember { mutableStateOf<Set<String>>(emptySet()) }
    val focus = LocalFocusManager.current
    // Runs once while this page stays shown. Until the callback arrives, events is empty and the
    // "no days" text shows.
    LaunchedEffect(Unit) { model.loadAllEvents { events = it } }
    Page("创建空间", model::pop) {
        Column(Modifier.fillMaxWidth().dismissKeyboard(focus)) {
            Text("名字", color = des)
            LimitedField(name, "给空间起个名字", 20) { name = it }
            Text("放进去的日子", color = des, modifier = Modifier.padding(top = 16.dp))
            if (events.isEmpty()) Text("还没有可以分享的日子", color = des, modifier = Modifier.padding(top = 8.dp))
            events.forEach { e ->
                // 已放进别的空间的日子不能再选
                val placed = model.placement(e.id)
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(e.title, color = if (placed != null) des else ink)
                        Text(if (placed != null) "已在「${placed.spaceName}」" else e.displayDate, color = des, fontSize = 12.sp)
                    }
                    // Picked holds ids in a Set, so ticking twice adds nothing and unticking an id
                    // that isn't there does nothing. Days already in a space are greyed out and
                    // their box is disabled.
                    Checkbox(e.id in picked, { c ->
                        picked = if (c) picked + e.id else picked - e.id
                    }, enabled = placed == null)
                }
            }
            // Blank or whitespace-only names only toast. Nothing checks picked, so a space can be
            // created with no days, and creation receives events in load order, not tick order.
            Button(onClick = {
                focus.clearFocus()
                val n = name.text.trim()
                if (n.isEmpty()) model.setToast("给空间起个名字")
                else model.createSpace(n, model.eventItems(events.filter { it.id in picked }))
            }, colors = ButtonDefaults.buttonColors(accent), modifier = Modifier.padding(top = 12.dp).fillMaxWidth()) {}
        }
    }
}
