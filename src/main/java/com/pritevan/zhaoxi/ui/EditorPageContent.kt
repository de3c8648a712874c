/*
 * Renders the event editor form as a composable lambda; every input writes straight into a
 * MutableState passed in by the caller, so the owning page sees each edit. Title and note go
 * through Field, the date text only raises picking, and the lunar switch flips its own state. The
 * share row appears only for a logged-in user on a page that is neither a copy nor view-only, and
 * it decides which space id lands in chosen, possibly by raising pickingSpace instead. Saving
 * hands every current value to model.saveEvent, while the bottom text only sets confirm, so the
 * removal itself happens wherever that flag is watched.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Body of the event editor page
internal class EditorPageContent(private val copy: Boolean, private val viewOnly: Boolean, private val model: AppModel, private val screen: Screen.Editor, private val title: MutableState<String>, private val note: MutableState<String>, private val date: MutableState<String>, private val picking: MutableState<Boolean>, private val lunar: MutableState<Boolean>, private val shareName: String, private val share: MutableState<Boolean>, private val chosen: MutableState<Long>, private val pickingSpace: MutableState<Boolean>, private val confirm: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "标题",
            color = des
        )
        Field(
            value = title.value,
            placeholder = "写下一件要记住的事",
            onChange = { title.value = it }
        )
        Text(
            text = "备注",
            color = des,
            modifier = Modifier.padding(top = 12.dp)
        )
        Field(
            value = note.value,
            placeholder = "补充一句，或按住下方说话",
            onChange = { note.value = it }
        )
        // Tapping does not change the date; it only sets picking so the caller can show a picker
        // and write the result back into date.
        Text(
            text = "日期  " + date.value,
            color = ink,
            modifier = Modifier.padding(top = 16.dp).clickable(onClick = { picking.value = true })
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(top = 8.dp)
        ) {
            Text(
                text = "农历",
                color = ink,
                modifier = Modifier.weight(1f)
            )
            Switch(
                checked = lunar.value,
                onCheckedChange = { lunar.value = it }
            )
        }
        Text(
            text = "按该时区当天零点保存，不选择几点几分",
            color = des,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp)
        )
        // When this row is hidden, share is not reset here, so whatever value it already holds
        // still reaches the save call.
        if (!copy && !viewOnly && model.net.loggedIn) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 8.dp)
            ) {
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = if (share.value && shareName.isNotEmpty()) {
                            "已分享到 " + shareName
                        } else {
                            "分享到空间"
                        },
                        color = ink
                    )
                    Text(
                        text = "一条日子只放进一个空间",
                        color = des,
                        fontSize = 12.sp
                    )
                }
                Switch(
                    checked = share.value,
                    onCheckedChange = onCheckedChange@{
                        // Turning the switch off also resets chosen to 0L, so a previously picked
                        // space id is not saved with an unshared event.
                        if (!it) {
                            share.value = false
                            chosen.value = 0L
                            return@onCheckedChange
                        }
                        // An existing placement for this event wins over any other choice; a new
                        // event has no id, so the lookup is made with the empty string.
                        val mine = model.placement(screen.event?.id ?: "")
                        if (mine != null) {
                            share.value = true
                            chosen.value = mine.spaceId
                            return@onCheckedChange
                        }
                        // With no placement, the owned spaces decide: none shows a toast and
                        // leaves share off, exactly one is selected directly, and two or more only
                        // raise pickingSpace, leaving share false until that picker sets it.
                        val owned = model.ownedSpaces()
                        if (owned.isEmpty()) {
                            model.toast = "先创建一个空间"
                        } else if (owned.size == 1) {
                            share.value = true
                            chosen.value = owned[0].id
                        } else {
                            pickingSpace.value = true
                        }
                    }
                )
            }
        }
        // View-only pages show a notice in place of the save button, so they have no path to
        // saveEvent.
        if (viewOnly) {
            Text(
                text = "只能查看",
                color = des,
                modifier = Modifier.padding(top = 18.dp)
            )
        } else {
            // Share is passed as share && !copy, so a copy is never saved as shared even if share
            // is true; chosen is passed unchanged.
            Button(
                onClick = { model.saveEvent(screen.event, title.value, note.value, date.value, lunar.value, share.value && !copy, chosen.value) },
                colors = ButtonDefaults.buttonColors(containerColor = accent),
                modifier = Modifier.padding(top = 18.dp).fillMaxWidth(),
                content = { Text("保存") }
            )
        }
        // Only an existing, editable event gets this action; the label depends on copy, but either
        // way the click only sets confirm.
        if (screen.event != null && !viewOnly) {
            Text(
                text = if (copy) {
                    "移出空间"
                } else {
                    "删除"
                },
                color = accent,
                modifier = Modifier.padding(top = 16.dp).clickable(onClick = { confirm.value = true })
            )
        }
    }
}
