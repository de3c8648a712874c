/*
 * Immutable member record whose role and status are plain strings, not enums.
 */
package com.pritevan.zhaoxi.ui

data class SpaceMember(
    val id: Long,
    val uid: String,
    val nickname: String,
    val role: String,
    val status: String,
)
