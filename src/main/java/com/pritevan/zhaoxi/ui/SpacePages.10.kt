package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

@Composable
private fun LimitedField(value: TextFieldValue, hint: String, maxLen: Int, onValueChange: (TextFieldValue) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = {
            // Only cut the text when no IME composition is in progress.
            val next = if (it.composition == null && it.text.length > maxLen) {
                // The caret is moved to the end of the kept text. With maxLen 10 and a
                // 15-character paste, 10 characters remain and the caret sits at 10.
                it.copy(
                    text = it.text.take(maxLen),
                    selection = TextRange(maxLen),
                    composition = null
                )
            } else {
                // Text may exceed maxLen while an IME composition is active. It is trimmed on the
                // first change after the composition is committed.
                it
            }
            onValueChange(next)
        },
        placeholder = { Text(hint) },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        singleLine = true
    )
}

private fun Modifier.dismissKeyboard(focusManager: FocusManager): Modifier =
    this
        .pointerInput(focusManager) {
            detectTapGestures(onTap = { focusManager.clearFocus() })
        }
        .pointerInput(focusManager) {
            awaitPointerEventScope {
                // This loop never exits by itself. It ends only when the pointerInput coroutine is
                // cancelled, for example when focusManager changes.
                while (true) {
                    // The Final pass sees the press even after child fields consumed it, so a
                    // touch anywhere clears focus. Only touch presses count; mouse or stylus
                    // presses keep focus.
                    val event = awaitPointerEvent(PointerEventPass.Final)
                    if (event.type == PointerEventType.Press &&
                        event.changes.any { it.type == PointerType.Touch }
                    ) {
                        focusManager.clearFocus()
                    }
                }
            }
        }

private fun spaceStatus(room: SpaceRoom): String {
    // Any role other than owner or edit is shown as view-only.
    val roleLabel = when (room.role) {
        "owner" -> "创建者"
        "edit" -> "可编辑"
        else -> "可查看"
    }
    return if (room.status == "pending") "$roleLabel · 等待同意" else roleLabel
}

private fun memberLabel(member: SpaceMember): String {
    // A pending member shows only the pending label and not the role, unlike spaceStatus, which
    // shows both.
    if (member.status == "pending") return "等待同意"
    return when (member.role) {
        "owner" -> "创建者"
        "edit" -> "可编辑"
        else -> "可查看"
    }
}
