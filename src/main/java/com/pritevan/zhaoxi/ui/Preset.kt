/*
 * Holds a preset as an immutable id, title and date string, compared by value.
 */
package com.pritevan.zhaoxi.ui

data class Preset(
    val id: Long,
    val title: String,
    val date: String,
)
