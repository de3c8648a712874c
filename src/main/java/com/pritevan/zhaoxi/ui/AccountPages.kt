/*
 * Holds the sign-in page and the first-run guide. LoginPage keeps its input in local state and
 * sends it to AppModel.sendCode and AppModel.login. The guide begins with a category list. The
 * chosen category goes to model.chooseGuide. GuideListPage then shows model.presets and can pass
 * that category to markGuide. Every exit from the guide, including back on the first page, goes
 * through skipGuide.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The guide's categories, as the backend serves presets for them. */
private val guideCategories = listOf("公历节日", "国际日")

@Composable
fun LoginPage(model: AppModel) {
    // Phone and code are trimmed on every keystroke, so surrounding spaces never reach sendCode or
    // login.
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var sent by remember { mutableStateOf(false) }
    Page("登录", model::pop) {
        Field(phone, "手机号") { phone = it.trim() }
        Field(code, "验证码") { code = it.trim() }
        // The callback's result sets sent, so a failed resend turns the label back to its first
        // wording.
        OutlinedButton({ model.sendCode(phone) { ok -> sent = ok } }, Modifier.padding(top = 12.dp).fillMaxWidth()) {
            Text(if (sent) "重新发送验证码" else "发送验证码")
        }
        Button({ model.login(phone, code) }, Modifier.padding(top = 8.dp).fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text("登录") }
    }
}

@Composable
fun GuidePage(model: AppModel) {
    // Back and the trailing action both call skipGuide, so this page has no way back that leaves
    // the guide unfinished.
    Page("想记住哪些日子", model::skipGuide, "跳过", model::skipGuide) {
        Text("选一类，马上放进日历", color = des)
        guideCategories.forEach { category -> GroupRow(category) { model.chooseGuide(category) } }
    }
}

@Composable
fun GuideListPage(model: AppModel, category: String) {
    Page(category, model::pop, "跳过", model::skipGuide) {
        // The list is whatever model.presets holds when this recomposes. Nothing here filters it
        // by category or triggers a load.
        model.presets.forEach { preset ->
            Text(preset.title, color = ink, fontSize = 16.sp, modifier = Modifier.padding(top = 10.dp))
            Text(preset.date, color = des, fontSize = 12.sp)
        }
        // Marking passes only the category name, so the model decides which entries get saved.
        Button({ model.markGuide(category) }, Modifier.padding(top = 16.dp).fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text("全部标记") }
        Text("跳过", color = des, modifier = Modifier.padding(top = 12.dp).clickable(onClick = model::skipGuide))
    }
}
