package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevan.zhaoxi.R

@Composable
private fun MonthBoard(
    year: Int,
    month: Int,
    selected: String,
    today: String,
    marked: Set<String>,
    holidays: Set<String>,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onDayClick: (String) -> Unit
) {
    val mascotHeight = 49.5.dp
    val arrowSize = 32.dp
    // 0.9 of the mascot height (49.5 × 0.9 = 44.55dp), so the board's top edge runs behind the
    // lower part of the mascot instead of below it.
    val arrowTop = mascotHeight * 0.9f
    val outerPadding = 34.dp
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.padding(horizontal = outerPadding).padding(top = arrowTop)) {
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(20.dp)) {
                // The week starts on Monday (一) and ends on Sunday (日).
                listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                    Text(it, Modifier.weight(1f), color = ink, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
            }
            Spacer(Modifier.height(8.dp))
            MonthGrid(year, month, selected, today, marked, holidays, onDayClick)
            Spacer(Modifier.height(10.dp))
        }
        // Rounded border around the board, starting just below the mascot
        Canvas(Modifier.matchParentSize().padding(horizontal = outerPadding)) {
            val top = arrowTop.toPx()
            // Half the 1.5dp stroke width, so the outer half of the stroke stays inside the canvas
            // instead of being clipped at the edges.
            val inset = 0.75.dp.toPx()
            val p = Path().apply { addRoundRect(RoundRect(inset, top, size.width - inset, size.height - inset, CornerRadius(18.dp.toPx()))) }
            drawPath(p, softBorder, style = Stroke(1.5.dp.toPx()))
        }
        // Drawn after the Canvas so the mascot sits on top of the border line.
        Image(painterResource(R.drawable.mascot_dog), "小狗",
            Modifier.align(Alignment.TopCenter).height(mascotHeight),
            contentScale = ContentScale.FillHeight)
        // 44.55 − 21 = 23.55dp, so the 32dp arrow spans 23.55–55.55dp and straddles the border's
        // top line.
        Image(painterResource(R.drawable.ic_arrow_left), "上一月",
            Modifier.align(Alignment.TopStart).padding(start = 12.dp).offset(y = arrowTop - 21.dp).size(arrowSize).clickable(onClick = onPrev))
        Image(painterResource(R.drawable.ic_arrow_right), "下一月",
            Modifier.align(Alignment.TopEnd).padding(end = 12.dp).offset(y = arrowTop - 21.dp).size(arrowSize).clickable(onClick = onNext))
    }
}
