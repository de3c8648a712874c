/*
 * Destinations form a sealed hierarchy, so a when over Screen can cover every case without an else
 * branch; destinations without arguments are singleton data objects, and the rest are data classes
 * whose arguments decide equality.
 */
package com.pritevan.zhaoxi.ui

// ── 极简路由 ───────────────────────────────────────────

sealed class Screen {
    data object Space : Screen()
    data object SpaceCreate : Screen()
    data object Calendar : Screen()
    data class Diary(val date: String) : Screen()
    data class GuideList(val category: String) : Screen()
    data object Guide : Screen()
    data class SpaceDetail(val id: Long) : Screen()
    data class SpacePick(val id: Long) : Screen()
    data class SpaceMembers(val id: Long) : Screen()
    data class SpaceEvents(val id: Long) : Screen()
    data class SpaceChanges(val id: Long) : Screen()
    data class SpaceChangeDetail(val spaceId: Long, val changeId: Long) : Screen()
    /**
     * The DayEvent is nullable, so an Editor can be built for a date with or without one.
     */
    data class Editor(val date: String, val event: DayEvent?) : Screen()
    data object Records : Screen()
    data object Reminder : Screen()
    data object Me : Screen()
    data object Feedback : Screen()
    data object Vip : Screen()
    data object About : Screen()
    data object Login : Screen()
}
