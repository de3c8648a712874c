/*
 * Immutable record of a titled note with a date, yearly flag and lunar fields.
 */
package com.pritevan.zhaoxi.ui

data class SpaceSnap(
    val title: String,
    val note: String,
    val date: String,
    val yearly: Boolean,
    val calendarType: String,
    val lunarMonth: Int,
    val lunarDay: Int,
    val lunarLeap: Boolean,
)
