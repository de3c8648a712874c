package com.pritevan.zhaoxi.data

import android.icu.util.ChineseCalendar
import android.icu.util.TimeZone
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Lunar dates on ChineseCalendar, whose months are 0-based and whose leap flag is IS_LEAP_MONTH. */
object Lunar {
    private val monthNames = listOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")
    private val dayTens = listOf("初", "十", "廿", "三")
    private val digits = listOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")

    /** The day's lunar label (初一 … 三十, the month's name on its first day) and whether it is accented. */
    fun brief(iso: String): Pair<String, Boolean> {
        val date = LocalDate.parse(iso)
        val calendar = ChineseCalendar(TimeZone.GMT_ZONE)
        calendar.timeInMillis = date.atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli()
        val month = calendar.get(ChineseCalendar.MONTH)
        val day = calendar.get(ChineseCalendar.DAY_OF_MONTH)
        if (day == 1) {
            val leap = if (calendar.get(ChineseCalendar.IS_LEAP_MONTH) == 1) "闰" else ""
            return "$leap${monthNames[month]}月" to true
        }
        val label = when (day) {
            10 -> "初十"
            20 -> "二十"
            30 -> "三十"
            else -> dayTens[day / 10] + digits[day % 10 - 1]
        }
        return label to false
    }

    /** The ISO date in solar [year] of that lunar day, or null when the year has no such day. */
    fun solarDate(lunarMonth: Int, lunarDay: Int, leap: Boolean, year: Int, zone: ZoneId): String? {
        // The lunar year that begins in [year] comes first; its 11th and 12th months may spill into
        // the next solar year, where the lunar year before it fills the same months in January.
        for (lunarYear in listOf(year, year - 1)) {
            val calendar = ChineseCalendar(TimeZone.getTimeZone(zone.id))
            calendar.clear()
            calendar.set(ChineseCalendar.EXTENDED_YEAR, lunarYear + 2637)
            calendar.set(ChineseCalendar.MONTH, lunarMonth - 1)
            calendar.set(ChineseCalendar.IS_LEAP_MONTH, if (leap) 1 else 0)
            calendar.set(ChineseCalendar.DAY_OF_MONTH, lunarDay)
            val millis = calendar.timeInMillis
            // The calendar is lenient: a missing leap month or a 30th in a short month rolls over.
            if (calendar.get(ChineseCalendar.MONTH) != lunarMonth - 1 ||
                calendar.get(ChineseCalendar.DAY_OF_MONTH) != lunarDay ||
                (calendar.get(ChineseCalendar.IS_LEAP_MONTH) == 1) != leap) continue
            val date = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
            if (date.year == year) return date.toString()
        }
        return null
    }
}
