package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RecordsPage(model: AppModel) {
    // true = 日记, false = 事件（两个独立数据源）
    var diary by remember { mutableStateOf(true) }
    Page("记录", model::pop) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp).background(card, RoundedCornerShape(8.dp))
            .padding(3.dp)) {
            // Each segment sets the tab flag; the selected one gets the accent fill and white
            // text.
            listOf(true to "日记", false to "事件").forEach { (k, l) ->
                Box(Modifier.weight(1f).clip(RoundedCornerShape(6.dp))
                    .background(if (diary == k) accent else Color.Transparent)
                    .clickable { diary = k }.padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center) {
                    Text(l, color = if (diary == k) Color.White else ink, fontSize = 13.sp)
                }
            }
        }
        // Both sources become (date, title) pairs so one list renders either tab.
        val items: List<Pair<String, String>> = if (diary) {
            // Diary days sort in reverse string order and show a fixed label as title.
            model.diaryDays.sortedDescending().map { it to "查看日记" }
        } else {
            model.events.sortedByDescending { it.displayDate }.map { it.displayDate to it.title }
        }
        if (items.isEmpty()) {
            Text("还没有记录", Modifier.padding(top = 48.dp).fillMaxWidth(),
                color = des, textAlign = TextAlign.Center)
        } else {
            items.forEach { (date, title) ->
                Column(Modifier.fillMaxWidth().padding(top = 8.dp)
                    .background(card, RoundedCornerShape(12.dp))
                    .clickable {
                        if (!diary) {
                            // Rows keep only date and title, so the event is found again by both;
                            // with duplicates the first match opens, and with no match the tap
                            // does nothing.
                            model.events.firstOrNull { it.displayDate == date && it.title == title }
                                ?.let { openEditor(model, date, it) }
                        } else if (model.net.loggedIn) {
                            model.push(Screen.Diary(date))
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(date, fontSize = 12.sp, color = des)
                    Text(title, fontSize = 16.sp, color = ink, modifier = Modifier.padding(top = 2.dp))
                }
            }
        }
    }
}
