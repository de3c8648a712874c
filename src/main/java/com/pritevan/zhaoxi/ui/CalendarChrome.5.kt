package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.DayCell(
    day: Int,
    sub: String,
    subAccent: Boolean,
    inMonth: Boolean,
    isToday: Boolean,
    isSelected: Boolean,
    hasBlueDot: Boolean,
    hasOrangeDot: Boolean,
    onPositioned: (LayoutCoordinates) -> Unit,
    onClick: () -> Unit,
) {
    // weight(1f) gives each cell an equal share of the row, and the fixed 56dp height keeps rows
    // aligned with or without dots. Out-of-month days fade to 45%, subtitle and dots included.
    Column(
        modifier = quietClick(
            Modifier.weight(1f).height(56.dp).alpha(if (inMonth) 1f else 0.45f), onClick
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 日数字节点：上报自身坐标，选中时加描边圆环
        Box(
            modifier = androidx.compose.ui.Modifier
                .padding(top = 2.dp)
                .size(24.dp)
                .onGloballyPositioned(onPositioned)
                .let {
                    // Coordinates are reported after padding and size, so they cover the 24dp
                    // circle only. The border draws inside those bounds, so selection never shifts
                    // layout.
                    if (isSelected) {
                        it.border(1.5.dp, Accent, CircleShape)
                    } else {
                        it
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Today is checked first, so its number stays white even outside the month.
            val numberColor = when {
                isToday -> Color.White
                inMonth -> Ink
                else -> Des
            }
            Text(
                text = day.toString(),
                color = numberColor,
                fontSize = 15.sp,
                fontWeight = if (isToday) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
        // 副标题文字，下方为蓝色圆点与橙色方点标记
        Text(text = sub, color = if (subAccent) Accent else Des, fontSize = 9.sp, maxLines = 1)
        Row(
            modifier = androidx.compose.ui.Modifier.padding(top = 1.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (hasBlueDot) {
                Box(modifier = androidx.compose.ui.Modifier.size(5.dp).background(DotBlue, CircleShape))
            }
            // Both marks are 5dp; 1dp corners make this one a square beside the round blue dot.
            if (hasOrangeDot) {
                Box(
                    modifier = androidx.compose.ui.Modifier
                        .size(5.dp)
                        .background(Accent, RoundedCornerShape(1.dp)),
                )
            }
        }
    }
}
