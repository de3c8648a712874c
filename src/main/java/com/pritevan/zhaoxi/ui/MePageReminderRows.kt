/*
 * Renders two rows that both open Screen.Reminder, showing the current reminder frequency and lead
 * days.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.runtime.Composable

/** 提醒偏好两行。 */
@Composable
fun MePageReminderRows(model: AppModel) {
    // Any value other than "daily" shows 每次打开.
    val freq = if (model.reminderFrequency() == "daily") "每天一次" else "每次打开"
    GroupRow("app内提醒频率", freq) { model.push(Screen.Reminder) }
    GroupDivider()
    // A lead of 0 shows 当天, and 3 shows 3 天.
    GroupRow("提前天数", if (model.reminderLead() == 0) "当天" else "${model.reminderLead()} 天") {
        model.push(Screen.Reminder)
    }
}
