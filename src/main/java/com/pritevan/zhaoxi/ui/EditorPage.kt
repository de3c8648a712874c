/*
 * Edits a day, new or existing, for one Screen.Editor. Every value is remembered per screen and
 * passed as MutableState into EditorPageContent, which flips flags that this function turns into
 * dialogs: a day picker, a space chooser and a delete confirmation. The speech dock writes into
 * the same title and note states. View-only days hide both the dock and any saving.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun EditorPage(model: AppModel, screen: Screen.Editor) {
    val event = screen.event
    // A new event looks up placement under an empty id. The result is read once per screen and
    // also seeds share and chosen below.
    val placed = remember(screen) { model.placement(event?.id ?: "") }
    val title = remember(screen) { mutableStateOf(event?.title.orEmpty()) }
    val note = remember(screen) { mutableStateOf(event?.note.orEmpty()) }
    // An existing event shows its displayDate, and a new one takes the date the screen was opened
    // with.
    val date = remember(screen) { mutableStateOf(event?.displayDate ?: screen.date) }
    val lunar = remember(screen) { mutableStateOf(event?.calendarType == "lunar") }
    val share = remember(screen) { mutableStateOf(placed != null) }
    // Zero means no space is chosen.
    val chosen = remember(screen) { mutableStateOf(placed?.spaceId ?: 0L) }
    val picking = remember(screen) { mutableStateOf(false) }
    val pickingSpace = remember(screen) { mutableStateOf(false) }
    val confirm = remember(screen) { mutableStateOf(false) }
    val face = remember(screen) { mutableStateOf(SpeechFace(false, "")) }
    val gate = remember(screen) { SpeechGate() }
    // A copy is a day whose spaceEventId is non-empty. It changes the delete wording and keeps
    // sharing out of the save.
    val copy = event != null && event.spaceEventId.isNotEmpty()
    val viewOnly = event?.spaceRole == "view"
    // This is recomputed on every recomposition, so it is empty while chosen is 0 or names no
    // known space.
    val shareName = model.space(chosen.value)?.name.orEmpty()
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            Page(if (event == null) "添加日子" else "编辑", model::pop) {
                EditorPageContent(copy, viewOnly, model, screen, title, note, date, picking, lunar, shareName, share, chosen, pickingSpace, confirm)()
            }
        }
        if (!viewOnly) {
            SpeechFaceLine(face.value)
            EditorPageSpeechDockHost(gate, model, title, face, note)()
        }
    }
    if (picking.value) {
        // Picking a date writes it and closes the picker in one step. Dismissing leaves the date
        // unchanged.
        DayPicker(date.value, onPick = { date.value = it; picking.value = false }, onDismiss = { picking.value = false })
    }
    if (pickingSpace.value) {
        AlertDialog(
            onDismissRequest = { pickingSpace.value = false },
            confirmButton = { TextButton({ pickingSpace.value = false }) { Text("取消") } },
            title = { Text("分享到哪个空间") },
            text = {
                Column {
                    // This is the only place the several-spaces case turns share on, because the
                    // switch just raises pickingSpace. The cancel button closes the dialog without
                    // changing anything.
                    model.ownedSpaces().forEach { room ->
                        GroupRow(room.name) { chosen.value = room.id; share.value = true; pickingSpace.value = false }
                    }
                }
            },
        )
    }
    if (confirm.value) {
        // The dialog title depends on copy, and EditorPageDeleteButton receives copy as well.
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            confirmButton = { EditorPageDeleteButton(screen, model, confirm, copy)() },
            dismissButton = { TextButton({ confirm.value = false }) { Text("取消") } },
            title = { Text(if (copy) "把这一天移出空间？" else "删除这一天？") },
        )
    }
}
