package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SpaceChangesPage(model: AppModel, id: Long) {
    val room = model.space(id)
    // Leave the page once the space is gone
    LaunchedEffect(room) {
        if (room == null) model.pop()
    }
    // The effect must be registered before this return, or a missing space would leave a blank
    // page instead of popping.
    if (room == null) return

    Page("变动的事件", model::pop) {
        if (room.changes.isEmpty()) {
            Text("没有待处理的修改", color = des)
        }
        for (change in room.changes) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { model.push(Screen.SpaceChangeDetail(room.id, change.id)) }
                    .padding(vertical = 10.dp),
            ) {
                // Uses the new title first, then the old one, then a fixed label when both are
                // null.
                Text(change.after?.title ?: change.before?.title ?: "一条日子", color = ink, fontSize = 16.sp)
                // Any kind other than "delete" is labelled as a modification.
                Text(
                    "${change.author}  ${if (change.kind == "delete") "想删除" else "想修改"}",
                    color = des,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
