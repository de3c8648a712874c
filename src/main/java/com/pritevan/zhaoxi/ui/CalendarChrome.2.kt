package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevan.zhaoxi.R
import java.time.LocalDate

// Selects the given ISO date; moves the shown month to it when needed, and either
// closes the picker or reloads the month.
fun pickDate(m: AppModel, showPicker: MutableState<Boolean>, v: String, alwaysDay: Boolean) {
    // A string that doesn't parse as an ISO date returns here, leaving selection and shown month
    // untouched.
    val d = runCatching { LocalDate.parse(v) }.getOrNull() ?: return
    m.selected = v
    // Year is compared too, so the same month in another year counts as a change.
    val monthChanged = d.year != m.year || d.monthValue != m.month
    if (monthChanged) {
        m.year = d.year
        m.month = d.monthValue
    }
    // With alwaysDay the picker closes and refresh is skipped even when the month changed;
    // otherwise refresh runs only on a month change.
    if (alwaysDay) showPicker.value = false else if (monthChanged) m.refresh()
}

@Composable
private fun CalendarHeader(year: Int, yearsOpen: Boolean, onYear: () -> Unit, onRecords: () -> Unit) = Row(
    Modifier.fillMaxWidth().padding(start = 24.dp, top = 4.dp, end = 16.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
) {
    Text(
        "${year}年", Modifier.quietClick(onYear),
        ink, 36.sp, fontFamily = FontFamily.Serif,
    )
    SfIcon(if (yearsOpen) R.drawable.ic_sf_chevron_up else R.drawable.ic_sf_chevron_down, "选择年份", ink,
        Modifier.padding(start = 2.dp).size(22.dp).quietClick(onYear))
    // Takes the leftover width, pushing the list icon to the end.
    Spacer(Modifier.weight(1f))
    SfIcon(R.drawable.ic_sf_list, "记录", ink,
        Modifier.size(22.dp).quietClick(onRecords))
}

// Clickable without a ripple or other indication.
@Composable
private fun Modifier.quietClick(onClick: () -> Unit): Modifier =
    clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)

/**
 * Without a login this opens Login instead, and the selected date is not passed on.
 */
private fun openDiary(m: AppModel) { m.push(if (!m.net.loggedIn) Screen.Login else Screen.Diary(m.selected)) }
