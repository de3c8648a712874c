package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SpaceDetailPage(model: AppModel, spaceId: Long) {
    val room = model.space(spaceId)
    var confirm by remember { mutableStateOf(false) }
    // Leave the page once the space is gone (e.g. after it was deleted).
    LaunchedEffect(room) { if (room == null) model.pop() }
    // The early return comes after the effect so the pop is still scheduled; everything below
    // relies on a non-null room.
    if (room == null) return
    val clipboard = LocalClipboardManager.current

    Page(
        title = room.name, onBack = model::pop,
        trailingText = if (room.role == "owner") "删除" else null,
        onTrailing = { confirm = true },
    ) {
        Text(
            "空间码  ${room.code}",
            color = Ink, modifier = Modifier.clickable {
                // Only the code itself is copied, without the label shown in front of it.
                clipboard.setText(AnnotatedString(room.code))
                model.setToast("已复制")
            },
        )
        Text(spaceStatus(room), color = Des, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))

        // Any status other than "active" shows only the waiting note, so events, members and
        // changes stay unreachable.
        if (room.status != "active") {
            Text("等创建者点头之后，才能看到里面的日子。", color = Des, modifier = Modifier.padding(top = 12.dp))
        } else {
            SpaceRow("分享的事件 · ${room.eventCount}") { model.push(Screen.SpaceEvents(room.id)) }
            SpaceRow(
                "圈子里的人 · ${room.memberCount}",
                if (room.role == "owner" && room.pendingCount > 0) "待同意 ${room.pendingCount}" else "",
            ) { model.push(Screen.SpaceMembers(room.id)) }
            // The changes row is owner-only, like the pending count and the delete action.
            if (room.role == "owner") {
                SpaceRow("变动的事件 · ${room.changes.size}") { model.push(Screen.SpaceChanges(room.id)) }
            }
        }
    }

    // If deletion removes the space, the effect above leaves the page.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = { confirm = false; model.deleteSpace(room.id) }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("取消") } },
            title = { Text("把这个空间删掉？分享过的东西会一起停。") },
        )
    }
}
