/*
 * Holds one event as immutable values: title, note, display date, calendar type, and lunar month,
 * day and leap flag, with space fields defaulting to zero or empty.
 */
package com.pritevan.zhaoxi.ui

data class DayEvent(
    val id: String,
    val title: String,
    val note: String,
    val displayDate: String,
    val calendarType: String,
    val lunarMonth: Int,
    val lunarDay: Int,
    val lunarLeap: Boolean,
    val spaceId: Long = 0L,
    val spaceEventId: String = "",
    val spaceRole: String = "",
    val clientKey: String = "",
)
