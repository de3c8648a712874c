/*
 * Immutable event record whose date is a string, with separate lunar month, day and leap fields.
 */
package com.pritevan.zhaoxi.ui

data class SpaceEvent(
    val id: Long,
    val clientKey: String,
    val title: String,
    val note: String,
    val date: String,
    val yearly: Boolean,
    val calendarType: String,
    val lunarMonth: Int,
    val lunarDay: Int,
    val lunarLeap: Boolean,
)
