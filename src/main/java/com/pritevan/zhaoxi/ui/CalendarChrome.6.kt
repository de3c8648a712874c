package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lays out all twelve months of one year, passing selected, highlighted and onPick unchanged to
 * every month.
 */
@Composable
private fun YearBlock(
    year: Int,
    selected: String,
    highlighted: String,
    onPick: (String) -> Unit,
) {
    // 4 行 × 3 列排列：每行内 3 个月顶部对齐。
    // 每列 weight(1f) → 三等宽。
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        for (row in 0 until 4) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                for (col in 0 until 3) {
                    // Row-major numbering yields months 1 to 12 exactly once; for example, row 2,
                    // col 1 gives 8.
                    val month = row * 3 + col + 1
                    // Modifier.weight comes from RowScope, so this call must stay inside the Row.
                    MiniMonth(
                        year,
                        month,
                        selected,
                        highlighted,
                        onPick,
                        Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
