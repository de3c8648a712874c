package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Formats an ISO date as "M月d日"; returns the input unchanged if it cannot be parsed.
fun monthDay(date: String): String {
    // LocalDate.parse accepts only the yyyy-MM-dd form and rejects impossible dates such as
    // "2026-02-30"; any failure shows the raw string instead.
    val parsed = runCatching { LocalDate.parse(date) }.getOrNull() ?: return date
    // Fields are not zero-padded, so "2026-03-05" becomes "3月5日".
    return "${parsed.monthValue}月${parsed.dayOfMonth}日"
}

@Composable
private fun CalendarPreview() {
    Column(
        modifier = Modifier.background(Cream).padding(top = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("2026年", modifier = Modifier.padding(start = 24.dp), color = Ink, fontSize = 36.sp, fontFamily = FontFamily.Serif)
        // Selected, today and marked all fall on the same day here.
        MonthBoard(
            year = 2026,
            month = 11,
            selectedDate = "2026-11-17",
            todayDate = "2026-11-17",
            marked = setOf("2026-11-17"),
            otherMarked = setOf("2026-11-20"),
            onPrev = {},
            onNext = {},
            onDayClick = {},
        )
    }
}
