package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Member list of a space: nicknames and labels, the owner's approve, reject, role and
// remove actions, and the alias and remove dialogs.
@Composable
fun SpaceMembersPage(model: AppModel, spaceId: Long) {
    val room = model.space(spaceId)
    var alias by remember { mutableStateOf<SpaceMember?>(null) }
    var kickTarget by remember { mutableStateOf<SpaceMember?>(null) }

    // Keyed on room, so the page pops itself once the space is gone. The early return below stops
    // anything else from drawing against a null room.
    LaunchedEffect(room) { if (room == null) model.pop() }
    if (room == null) return

    Page(
        "圈子里的人",
        onBack = model::pop,
    ) {
        room.members.forEach { member ->
            val me = member.uid == model.net.uid
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(member.nickname, Modifier.weight(1f), color = ink, fontSize = 16.sp)
                    Text(memberLabel(member), color = des, fontSize = 13.sp)
                    // Only your own row gets the alias pencil.
                    if (me) Text(" ✎", Modifier.clickable { alias = member }, color = accent)
                }
                // Only the owner sees these. A pending member gets only approve and reject, never
                // role or remove actions.
                if (room.role == "owner" && member.status == "pending") {
                    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                        Text("同意", Modifier.clickable { model.decideMember(member.id, true) }, color = accent)
                        Text("拒绝", Modifier.padding(start = 16.dp).clickable { model.decideMember(member.id, false) }, color = des)
                    }
                } else if (room.role == "owner" && !me && member.role != "owner" && member.status == "active") {
                    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                        // Toggles between edit and view. Any role other than edit is switched to
                        // edit.
                        Text(
                            if (member.role == "edit") "改为可查看" else "改为可编辑",
                            Modifier.clickable { model.setMemberRole(member.id, if (member.role == "edit") "view" else "edit") },
                            color = accent,
                        )
                        Text("移出", Modifier.padding(start = 16.dp).clickable { kickTarget = member }, color = des)
                    }
                }
            }
        }
    }

    alias?.let { member ->
        AliasDialog(
            member.nickname,
            onDismiss = { alias = null },
            onSave = { text ->
                val target = alias
                if (target != null && target.uid == model.net.uid) {
                    val trimmed = text.trim()
                    // A blank or all-space alias is sent as null rather than an empty string.
                    model.setMyAlias(room.id, trimmed.takeIf { it.isNotEmpty() })
                }
                alias = null
            },
        )
    }
    kickTarget?.let { member ->
        AlertDialog(
            onDismissRequest = { kickTarget = null },
            title = { Text("移出${member.nickname}？") },
            confirmButton = { TextButton(onClick = { kickTarget = null; model.kickMember(member.id) }) { kickConfirmLabel() } },
            dismissButton = { TextButton(onClick = { kickTarget = null }) { kickCancelLabel() } },
        )
    }
}

/**
 * Order matters: a pending member gets the pending label whatever its role, and owner is checked
 * before edit.
 */
private fun memberLabel(member: SpaceMember): String =
    when {
        member.status == "pending" -> pendingMemberLabel()
        member.role == "owner" -> ownerLabel()
        member.role == "edit" -> memberEditableLabel()
        else -> memberViewLabel()
    }
