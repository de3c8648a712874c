/*
 * Sorts day events newest first by display date.
 */
package com.pritevan.zhaoxi.ui

import java.util.Comparator

import kotlin.comparisons.compareValues

class RecordsByDisplayDateDescending : Comparator<DayEvent> {
    /**
     * Swapping the arguments reverses natural order, and equal dates compare as zero.
     */
    override fun compare(first: DayEvent, second: DayEvent): Int = compareValues(second.displayDate, first.displayDate)
}
