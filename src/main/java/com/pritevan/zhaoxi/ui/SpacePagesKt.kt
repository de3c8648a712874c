@file:JvmName("SpacePagesKt")

package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlin.text.take

// ──────────── 申请加入（申请可查看或申请可编辑） ────────────

@Composable
private fun JoinDialog(onDismiss: () -> Unit, onJoin: (code: String, mode: String) -> Unit) {
    var code by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("关闭") } },
        title = { Text("加入空间", fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                // 空间码转为大写，最多保留 8 个字符
                Field(code, "6 位空间码") { code = it.uppercase().take(8) }
                // The code goes to onJoin exactly as typed, even when it is empty or shorter than
                // six characters. Clicking does not close the dialog.
                Text("申请可查看", color = accent, modifier = Modifier.padding(top = 12.dp).clickable { onJoin(code, "view") })
                Text("申请可编辑", color = accent, modifier = Modifier.padding(top = 10.dp).clickable { onJoin(code, "edit") })
            }
        },
    )
}

// ──────────── 我的别名 ────────────

@Composable
private fun AliasDialog(current: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // Starting the selection at current.length puts the cursor after the existing alias instead of
    // before it. The state is remembered without a key, so a later change to current is not picked
    // up while the dialog stays composed.
    var v by remember { mutableStateOf(TextFieldValue(current, TextRange(current.length))) }
    // Saving passes only the text, not the cursor position.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onSave(v.text) }) { Text("保存") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text("我的别名", fontWeight = FontWeight.SemiBold) },
        text = { LimitedField(v, "最多 8 个字", 8) { v = it } },
    )
}
