/*
 * Orders DayEvents by displayDate, ascending, using compareValues.
 */
package com.pritevan.zhaoxi.ui

import java.util.Comparator

object MergeDisplayDateOrder : Comparator<DayEvent> {
    override fun compare(a: DayEvent, b: DayEvent) = compareValues(a.displayDate, b.displayDate)
}
