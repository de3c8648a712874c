/*
 * Edits the diary for one date behind an optional password gate. Every piece of state is
 * remembered per date, so opening another date resets the text, the lock, the speech face and the
 * gate. Text comes from model.loadDiary and is written back with model.saveDiary. Once the page is
 * unlocked, a speech dock below the page can also fill the text. The lock dialog changes the
 * password through saveDiaryPassword.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DiaryPage(model: AppModel, date: String) {
    val text = remember(date) { mutableStateOf("") }
    val face = remember(date) { mutableStateOf(SpeechFace(false, "")) }
    val gate = remember(date) { SpeechGate() }
    // The page starts unlocked only if net reports no diary lock. It reads this once per date, so
    // a later lock change takes effect only on the next date or a new composition.
    var unlocked by remember(date) { mutableStateOf(!model.net.diaryLocked) }
    var tried by remember(date) { mutableStateOf("") }
    var locking by remember(date) { mutableStateOf(false) }
    // The load's callback replaces the whole text, so anything typed before it returns is
    // overwritten.
    LaunchedEffect(date) { model.loadDiary(date) { text.value = it } }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            // When the page is locked, takeIf yields null and Page hides the trailing password
            // action.
            Page(monthDay(date), model::pop, "密码".takeIf { unlocked }, { locking = true }) {
                if (!unlocked) {
                    Text("日记已上锁，输入密码查看", color = des)
                    Field(tried, "密码") { tried = it }
                    // Unlocking compares the typed text with net.diaryPassword() exactly, with no
                    // trimming. A mismatch only raises a toast.
                    Button({ if (tried == model.net.diaryPassword()) unlocked = true else model.toast = "密码不对" },
                        Modifier.padding(top = 12.dp).fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text("打开") }
                } else {
                    BasicTextField(text.value, { text.value = it }, Modifier.fillMaxWidth().heightIn(min = 200.dp),
                        textStyle = TextStyle(color = ink, fontSize = 16.sp),
                        decorationBox = { inner -> DiaryPageTextPlaceholder(text)(inner) })
                    Button({ model.saveDiary(date, text.value) }, Modifier.padding(top = 12.dp).fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text("保存") }
                }
            }
        }
        // The speech line and dock appear only after unlocking, so nothing can be dictated into a
        // locked diary.
        if (unlocked) {
            SpeechFaceLine(face.value)
            DiaryPageSpeechDockHost(gate, model, text, face)()
        }
    }
    if (locking) {
        // This state sits inside the if, so closing the dialog forgets it and each reopening
        // starts with an empty password.
        var password by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { locking = false },
            confirmButton = {
                TextButton({ locking = false; model.saveDiaryPassword(true, password) }, enabled = password.isNotEmpty()) { Text("上锁") }
            },
            dismissButton = { TextButton({ locking = false; model.saveDiaryPassword(false, "") }) { Text("关闭密码") } },
            title = { Text("日记密码") },
            text = { Field(password, "新密码") { password = it } },
        )
    }
}
