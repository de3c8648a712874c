package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.pritevan.zhaoxi.data.Lunar
import java.time.LocalDate

// Lays out one calendar month as six weeks of day cells and tracks where the selected day is drawn.
@Composable
private fun MonthGrid(
    year: Int, month: Int, selected: String, today: String,
    events: Set<String>, tasks: Set<String>, onDayClick: (String) -> Unit,
) {
    val firstDay = LocalDate.of(year, month, 1)
    // dayOfWeek: Mon=1 .. Sun=7. Offset from Monday => (value + 6) % 7.  Mon-based rows start at Mon.
    val startOffset = (firstDay.dayOfWeek.value + 6) % 7  // Mon=0, Fri=4
    // Always 42 days, so every month gets six full rows. The largest offset (6) plus 31 days needs
    // only 37 cells. A month starting on Friday has offset 4, so the grid begins on the preceding
    // Monday.
    val days = (0 until 42).map { startOffset.let { o -> firstDay.minusDays(o.toLong()).plusDays(it.toLong()) } }
    val weeks = days.chunked(7)

    // Frog: measure grid bounds + each day-cell's centre so the frog can jump to the selection.
    var gridBounds by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Keyed by ISO date, this also holds centres of days from neighbouring months.
    val dayCenters = remember { mutableStateMapOf<String, Offset>() }
    var frogPos by remember { mutableStateOf(Offset.Unspecified) }
    var squash by remember { mutableStateOf(1f to 1f) }
    var settled by remember { mutableStateOf(true) }

    // Move the frog to the centre of the selected day whenever that centre becomes known or changes.
    LaunchedEffect(selected) {
        // The flow re-emits whenever the selected day's entry in dayCenters changes. A null entry
        // means that cell has not been placed yet.
        snapshotFlow { dayCenters[selected] }.collect { target: Offset? ->
            if (target == null) return@collect
            frogPos = target
            squash = 1f to 1f
            settled = true
        }
    }

    Box(Modifier.fillMaxWidth().onGloballyPositioned { gridBounds = it }) {
        // Frog overlay, drawn once its position is known.
        if (frogPos != Offset.Unspecified) {
            // The Canvas matches the Box's size, so frogPos maps directly onto it.
            Canvas(Modifier.matchParentSize()) {
                drawFrog(this, frogPos, 12.dp.toPx(), squash.first, squash.second)
            }
        }
        Column {
            weeks.forEach { week ->
                Row(Modifier.fillMaxWidth().height(56.dp)) {
                    week.forEach { d ->
                        val iso = d.toString()
                        val lunar = Lunar.brief(iso)
                        val (dayNumber, dayLabel) = d.dayOfMonth to lunar.first
                        // Year is compared as well, because leading or trailing days can fall in
                        // December or January of another year.
                        val isMonth = d.monthValue == month && d.year == year
                        // A day counts as selected only while the frog is settled.
                        val isSelected = iso == selected && settled
                        // Today's marking gives way when today is also selected, and applies only
                        // to days inside the shown month.
                        val isToday = isMonth && iso == today && iso != selected
                        val hasEvent = iso in events
                        val hasTask = iso in tasks
                        DayCell(
                            scope = this,
                            day = dayNumber,
                            label = dayLabel, lunarFlag = lunar.second,
                            inMonth = isMonth, isSelected = isSelected, isToday = isToday,
                            hasEvent = hasEvent, hasTask = hasTask,
                            onPlaced = { coords ->
                                // Record the cell's centre in grid-local coordinates.
                                gridBounds?.let { bounds ->
                                    val size = coords.size
                                    // The centre is converted into the outer Box's coordinates,
                                    // the same space the frog Canvas draws in. Before the Box is
                                    // first positioned, gridBounds is null and nothing is recorded
                                    // until a later placement.
                                    dayCenters[iso] = bounds.localPositionOf(
                                        coords, Offset(size.width / 2f, size.height / 2f)
                                    )
                                }
                            },
                            onClick = { onDayClick(iso) },
                        )
                    }
                }
            }
        }
    }
}
