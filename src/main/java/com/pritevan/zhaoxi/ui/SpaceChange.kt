/*
 * An immutable record of one change, with optional before and after SpaceSnap values.
 */
package com.pritevan.zhaoxi.ui

data class SpaceChange(
    val id: Long,
    val eventId: Long,
    val kind: String,
    val author: String,
    val before: SpaceSnap?,
    val after: SpaceSnap?,
)
