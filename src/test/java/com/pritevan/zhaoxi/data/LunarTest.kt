package com.pritevan.zhaoxi.data

import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LunarTest {
    private val zone = ZoneId.of("Asia/Shanghai")

    @Test
    fun lunarDaysBecomeSolarDatesOfTheAskedYear() {
        assertEquals("2024-02-10", Lunar.solarDate(1, 1, false, 2024, zone))
        assertEquals("2025-01-29", Lunar.solarDate(1, 1, false, 2025, zone))
        // 2023 has a leap second month: the plain one comes first, the leap one a month later.
        assertEquals("2023-02-20", Lunar.solarDate(2, 1, false, 2023, zone))
        assertEquals("2023-03-22", Lunar.solarDate(2, 1, true, 2023, zone))
        // Lunar 2024's twelfth month starts on 2024-12-31, so its 15th falls in 2025 and 2024 takes
        // the one of lunar 2023, in January.
        assertEquals("2024-12-31", Lunar.solarDate(12, 1, false, 2024, zone))
        assertEquals("2024-01-25", Lunar.solarDate(12, 15, false, 2024, zone))
    }

    @Test
    fun missingLunarDaysGiveNull() {
        assertNull(Lunar.solarDate(2, 1, true, 2024, zone))
        // The twelfth month of lunar 2024 (from 2024-12-31 in Shanghai) has 29 days.
        assertNull(Lunar.solarDate(12, 30, false, 2025, zone))
    }

    @Test
    fun briefNamesTheMonthOnItsFirstDay() {
        assertEquals("正月" to true, Lunar.brief("2024-02-10"))
        assertEquals("闰二月" to true, Lunar.brief("2023-03-22"))
        assertEquals("初二" to false, Lunar.brief("2024-02-11"))
        assertEquals("初十" to false, Lunar.brief("2024-02-19"))
        assertEquals("十五" to false, Lunar.brief("2024-02-24"))
        assertEquals("廿一" to false, Lunar.brief("2024-03-01"))
    }
}
