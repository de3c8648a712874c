package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// The MiniMonth composable, a small month grid with a
// month title, a weekday header and six rows of day cells.
@Composable
private fun MiniMonth(
    year: Int,
    month: Int,
    selected: String,
    today: String,
    onPick: (String) -> Unit,
    modifier: Modifier,
) {
    val first = LocalDate.of(year, month, 1)
    // Shifts ISO day numbers so Monday is column 0 and Sunday column 6. For example, a month
    // starting on a Wednesday (3) gets lead 2, so the grid opens with the two preceding days.
    val lead = (first.dayOfWeek.value + 6) % 7
    val monthPrefix = "%04d-%02d".format(year, month)
    // LocalDate.toString yields yyyy-MM-dd for four-digit years, so a prefix such as "2024-03"
    // matches any date in this month.
    val themed = selected.startsWith(monthPrefix) || today.startsWith(monthPrefix)
    Column(
        // 周数固定为六行。
        modifier.padding(horizontal = 2.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "$month\u6708",
            modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
            color = if (themed) accent else ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            listOf("\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u65e5").forEach {
                Text(it, modifier = Modifier.weight(1f), color = des, fontSize = 8.sp, textAlign = TextAlign.Center)
            }
        }
        // Six rows give 42 cells. The worst case is lead 6 plus 31 days, which is 37, so every
        // month fits.
        for (week in 0 until 6) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                for (weekday in 0 until 7) {
                    // Cells before and after the month fall into the neighbouring months and stay
                    // clickable.
                    val date = first.minusDays(lead.toLong()).plusDays((week * 7 + weekday).toLong())
                    val iso = date.toString()
                    val inMonth = date.monthValue == month
                    val isSelected = iso == selected
                    // Keyed on onPick and iso, so each cell keeps the same lambda across
                    // recompositions until either changes.
                    val click = remember(onPick, iso) { { onPick(iso) } }
                    Box(
                        modifier = quietClick(Modifier.weight(1f).height(16.dp), click),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Box stacks children in order, so the frog is drawn behind the white day
                        // number.
                        if (isSelected) {
                            Canvas(modifier = Modifier.size(14.dp)) {
                                drawFrog(center, size.minDimension / 2f, squashX = 1f, squashY = 1f)
                            }
                        }
                        Text(
                            "${date.dayOfMonth}",
                            color = when {
                                isSelected -> Color.White
                                inMonth -> ink
                                else -> des
                            },
                            fontSize = 9.sp,
                            modifier = Modifier
                                .alpha(if (inMonth) 1f else 0.45f)
                                .then(if (isSelected || iso != today) Modifier else Modifier.border(1.dp, accent, CircleShape).padding(horizontal = 2.dp)),
                        )
                    }
                }
            }
        }
    }
}
