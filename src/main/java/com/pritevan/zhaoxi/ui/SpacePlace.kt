/*
 * Links a title to the id and name of its space.
 */
package com.pritevan.zhaoxi.ui

data class SpacePlace(
    val spaceId: Long,
    val spaceName: String,
    val title: String,
)
