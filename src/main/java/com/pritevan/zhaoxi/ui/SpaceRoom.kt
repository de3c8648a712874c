/*
 * Space snapshot holding members, events and changes; its count fields are separate values, not
 * derived from those lists.
 */
package com.pritevan.zhaoxi.ui

data class SpaceRoom(
    val id: Long,
    val name: String,
    val code: String,
    val role: String,
    val status: String,
    val memberCount: Int,
    val pendingCount: Int,
    val eventCount: Int,
    val members: List<SpaceMember>,
    val events: List<SpaceEvent>,
    val changes: List<SpaceChange>,
)
