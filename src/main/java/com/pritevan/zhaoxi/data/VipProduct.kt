/*
 * Holds one VIP plan's id, display texts, price string and length in days.
 */
package com.pritevan.zhaoxi.data

data class VipProduct(
    val id: String,
    val title: String,
    val detail: String,
    val price: String,
    val days: Int,
)
