/*
 * Sorts DayEvents in ascending displayDate order, using compareValues.
 */
package com.pritevan.zhaoxi.ui

import java.util.Comparator

object PublishDisplayDateOrder : Comparator<DayEvent> {
    override fun compare(a: DayEvent, b: DayEvent) = compareValues(a.displayDate, b.displayDate)
}
