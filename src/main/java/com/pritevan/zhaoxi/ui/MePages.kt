/*
 * Holds the "me" tab and the pages pushed from it: reminders, feedback, membership and about.
 * MePage shows only a login prompt until net reports a login. After that it stacks the account,
 * reminder, feedback and about rows, then account deletion behind a confirmation dialog.
 * ReminderPage and FeedbackPage hold edits in local state until their buttons hand them to the
 * model. VipPage loads products through a callback and starts payment with the hosting Activity.
 */
package com.pritevan.zhaoxi.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevan.zhaoxi.data.VipProduct
import java.time.Instant
import java.time.ZoneId

@Composable
fun MePage(model: AppModel) {
    var deleting by remember { mutableStateOf(false) }
    // The tab bar sits in the Scaffold's bottomBar, so this tab keeps it while pushed pages, which
    // use Page, do not.
    Scaffold(bottomBar = { Tabs(model) }, containerColor = cream) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).statusBarsPadding().verticalScroll(rememberScrollState())) {
            Box(Modifier.fillMaxWidth().height(44.dp), contentAlignment = Alignment.Center) {
                Text("我的", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            }
            // A logged-out user sees only the prompt and the login button.
            if (!model.net.loggedIn) {
                Text("登录后，日子会跟着账号走", color = des, modifier = Modifier.padding(16.dp))
                Box(Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(44.dp).background(buttonInk, RoundedCornerShape(12.dp))
                    .clickable { model.push(Screen.Login) }, contentAlignment = Alignment.Center) {
                    Text("点击登录", color = card, fontSize = 16.sp)
                }
                // This returns from the Column lambda only, so the deletion dialog below can still
                // compose, although only this page's rows raise its flag.
                return@Column
            }
            val until = if (model.net.isVip) {
                // The expiry millis become a date in the device's zone. For example, 0 ms shows as
                // "1970-01-01 到期" in any zone with a non-negative offset.
                Instant.ofEpochMilli(model.net.vipExpire).atZone(ZoneId.systemDefault()).toLocalDate().toString() + " 到期"
            } else "未开通"
            // The clipboard manager is read here and passed in, so the account rows need no
            // composition local of their own.
            MePageAccountRows(LocalClipboardManager.current, model, until)
            GroupDivider()
            MePageReminderRows(model)
            GroupDivider()
            MePageFeedbackAndLogout(model)
            GroupDivider()
            MePageAboutRow(model)
            GroupDivider()
            // This row only raises the flag. Nothing is deleted until the dialog is confirmed.
            GroupRow("注销账号") { deleting = true }
        }
    }
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            confirmButton = { TextButton({ deleting = false; model.deleteAccount() }) { Text("注销") } },
            dismissButton = { TextButton({ deleting = false }) { Text("取消") } },
            title = { Text("注销后账号和日子都会删除，确定吗？") },
        )
    }
}

@Composable
fun ReminderPage(model: AppModel) {
    // Both values are seeded once from the model and stay local until Save, so leaving with back
    // discards the changes.
    var lead by remember { mutableStateOf(model.reminderLead()) }
    var frequency by remember { mutableStateOf(model.reminderFrequency()) }
    Page("提醒", model::pop) {
        Text("提前天数", color = des)
        // Lead is counted in days. If the model returns a value outside 0, 1, 3 and 7, no chip is
        // highlighted until one is picked.
        Choices(listOf(0 to "当天", 1 to "1 天", 3 to "3 天", 7 to "7 天"), lead) { lead = it }
        Text("app内提醒频率", color = des, modifier = Modifier.padding(top = 16.dp))
        // The keys "daily" and "open" are what setReminder receives, not the labels.
        Choices(listOf("daily" to "每天一次", "open" to "每次打开"), frequency) { frequency = it }
        // Saving also pops the page, so the model gets the values before the page goes away.
        Button({ model.setReminder(lead, frequency); model.pop() }, Modifier.padding(top = 16.dp).fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text("保存") }
    }
}

/**
 * A row of chips for any value type. The chip whose value equals current, by ==, gets the accent
 * background and card-coloured text.
 */
@Composable
private fun <T> Choices(options: List<Pair<T, String>>, current: T, onPick: (T) -> Unit) {
    Row(Modifier.padding(top = 8.dp)) {
        options.forEach { (value, label) ->
            Text(label, color = if (value == current) card else ink, modifier = Modifier.padding(end = 8.dp)
                .background(if (value == current) accent else card, RoundedCornerShape(8.dp))
                .clickable { onPick(value) }.padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
}

@Composable
fun FeedbackPage(model: AppModel) {
    var content by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var wechat by remember { mutableStateOf("") }
    Page("联系我们", model::pop) {
        // These fields are neither trimmed nor checked, so empty content or contact fields go to
        // model.feedback unchanged.
        Field(content, "想说的话") { content = it }
        Field(phone, "手机号（选填）") { phone = it }
        Field(wechat, "微信（选填）") { wechat = it }
        Button({ model.feedback(content, phone, wechat) }, Modifier.padding(top = 16.dp).fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text("发送") }
    }
}

@Composable
fun VipPage(model: AppModel) {
    // The list stays empty until the callback delivers products, so the page first shows only the
    // status line.
    var products by remember { mutableStateOf<List<VipProduct>>(emptyList()) }
    // The page must be hosted in an Activity, because this cast is the value handed to payAlipay.
    val activity = LocalContext.current as Activity
    // Keyed on Unit, the load runs once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.loadVipProducts { products = it } }
    Page("会员", model::pop) {
        Text(if (model.net.isVip) "会员生效中" else "未开通", color = des)
        products.forEach { product ->
            Column(Modifier.padding(top = 10.dp).fillMaxWidth().background(card, RoundedCornerShape(12.dp))
                .clickable { model.payAlipay(activity, product) }.padding(16.dp)) {
                Row {
                    Text(product.title, Modifier.weight(1f), color = ink, fontSize = 16.sp)
                    Text(product.price, color = accent, fontSize = 16.sp)
                }
                Text(product.detail, color = des, fontSize = 12.sp)
            }
        }
    }
}

@Composable
fun AboutPage(model: AppModel) {
    val context = LocalContext.current
    // The version comes from the installed package's info on each composition.
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    Page("关于", model::pop) {
        Text("朝夕", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Medium)
        Text("版本 $version", color = des, modifier = Modifier.padding(top = 4.dp))
        Text("记住重要的日子，农历也算得清。", color = des, modifier = Modifier.padding(top = 12.dp))
    }
}
