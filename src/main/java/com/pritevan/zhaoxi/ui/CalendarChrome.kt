package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevan.zhaoxi.R
import java.time.LocalDate

@Composable
fun CalendarPage(model: AppModel) {
    var yearMode by remember { mutableStateOf(false) }
    var yearInited by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // 以「今天」為基準（跨日會變，每次 composition 重算）
    val today = LocalDate.now().toString()
    // 三態視窗 end = 主日期 + 提醒天數（lead<=0 則補 3 天）
    val lead = model.reminderLead().takeIf { it > 0 } ?: 3
    // If model.selected does not parse as a date, windowEnd falls back to it, so the window
    // shrinks to that single day. Otherwise, with lead 3, the window covers selected plus the next
    // three days, four days in all.
    val windowEnd = runCatching { LocalDate.parse(model.selected).plusDays(lead.toLong()).toString() }.getOrDefault(model.selected)
    // Plain string comparison orders dates correctly only because both sides are zero-padded ISO
    // yyyy-MM-dd strings. Both ends of the window are inclusive.
    val window = model.events.filter { it.displayDate >= model.selected && it.displayDate <= windowEnd }
    // Empty groups are dropped, so a group's index depends on which earlier groups survived.
    // Mascots below are chosen by that index, not by label.
    val groups = listOf(
        "已过期" to window.filter { it.displayDate < today },
        "已到来" to window.filter { it.displayDate == today },
        "即将到来" to window.filter { it.displayDate > today },
    ).filter { it.second.isNotEmpty() }

    // 選定日期並跳到該月；keepYear 為 false 時收起選年模式
    fun pick(date: String, keepYear: Boolean) {
        model.selected = date
        // These substrings assume the yyyy-MM-dd layout. A shorter string throws.
        model.year = date.substring(0, 4).toInt()
        model.month = date.substring(5, 7).toInt()
        model.refresh()
        if (!keepYear) yearMode = false
    }

    // 選年模式：滾至當前年（相對 1900，限 0–200）
    LaunchedEffect(yearMode) {
        if (yearMode) {
            // This marks that year mode has been opened once, so the first run with yearMode false
            // skips refresh.
            yearInited = true
            // Row index is year minus 1900, clamped to the 201 rows of the list (0–200).
            listState.scrollToItem((model.year - 1900).coerceIn(0, 200))
        } else if (yearInited) {
            // 收合回日曆時重新撈當月
            model.refresh()
        }
    }
    // 選年模式中捲動 → 頂部年份亦同步
    LaunchedEffect(listState.firstVisibleItemIndex) {
        if (yearMode) {
            // Scrolling only updates model.year so the header follows. Events are refetched when
            // the list is collapsed, not on every scroll step.
            val y = 1900 + listState.firstVisibleItemIndex
            if (y != model.year) model.year = y
        }
    }

    Scaffold(bottomBar = { Tabs(model) }, containerColor = cream) { pad ->
        Box(Modifier.fillMaxSize().padding(pad).statusBarsPadding()) {
            if (yearMode) {
                // 選年模式：條目式年份清單（點年份回該年一月）
                Column(Modifier.fillMaxSize()) {
                    CalendarHeader(model.year, true, { yearMode = !yearMode }, { model.push(Screen.Records) })
                    LazyColumn(Modifier.weight(1f), state = listState) {
                        // The row count must stay in step with the 0–200 clamp and the 1900 base
                        // used when scrolling.
                        items(201) { idx -> // 1900–2100
                            val yr = 1900 + idx
                            Row(
                                Modifier.fillMaxWidth().clickable { pick(LocalDate.of(yr, 1, 1).toString(), false) }
                                    .padding(horizontal = 16.dp, vertical = 11.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                Text("$yr", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                                // today is recomputed on each composition, so the marker moves
                                // when the year changes.
                                if (yr == today.substring(0, 4).toInt()) {
                                    Text("當前", fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, color = des)
                                }
                            }
                            HorizontalDivider(thickness = 0.5.dp)
                        }
                    }
                }
            } else {
                // 月曆模式：日曆 + 事件牆（Column 可捲動）
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    CalendarHeader(model.year, false, { yearMode = !yearMode }, { model.push(Screen.Records) })
                    MonthBoard(
                        year = model.year,
                        month = model.month,
                        selected = model.selected,
                        today = today,
                        eventDays = model.events.map { it.displayDate }.toSet(),
                        diaryDays = model.diaryDays,
                        onPrev = { model.shiftMonth(-1) },
                        onNext = { model.shiftMonth(1) },
                        onPick = { pick(it, false) },
                    )
                    // 日記入口
                    PerchCard(R.drawable.mascot_astro, null, { openDiary(model) }) {
                        Text("日记 · ${model.selected}", fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    }
                    // 視窗內無事件時顯示新增入口
                    if (groups.isEmpty()) {
                        PerchCard(null, R.drawable.mascot_bunny, { openEditor(model, model.selected, null) }) {
                            Text(
                                "点我 · 添加日子",
                                fontSize = 12.sp, fontWeight = FontWeight.Medium,
                                modifier = Modifier.widthIn(max = 132.dp),
                                maxLines = 4,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    } else {
                        groups.forEachIndexed { gi, (label, items) ->
                            items.forEachIndexed { i, c ->
                                // 每組第一張卡帶吉祥物：過期組是鳥，今日組是貓
                                val mascot = if (i != 0) null else when (gi) {
                                    0 -> R.drawable.mascot_bird
                                    1 -> R.drawable.mascot_cat
                                    else -> null
                                }
                                // The label appears once, above the first card of its group.
                                if (i == 0) Text(label, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = des, modifier = Modifier.padding(start = 24.dp, top = 14.dp))
                                PerchCard(mascot, null, { openEditor(model, c.displayDate, c) }) {
                                    Column(
                                        Modifier.widthIn(max = 132.dp),
                                        verticalArrangement = Arrangement.spacedBy(3.dp),
                                    ) {
                                        Text(
                                            c.displayDate,
                                            fontSize = 12.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        Text(
                                            c.t,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Medium,
                                            maxLines = 4,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // The spacer is taller than the 56dp button plus its 16dp bottom padding
                    // (72dp), so the last card can scroll clear of it.
                    Spacer(Modifier.height(88.dp)) // 留空避開浮動 +
                }
            }
            // The add button shows only in month mode. Picking a year returns to month mode
            // through pick.
            if (!yearMode) {
                Box(
                    Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 16.dp).size(56.dp).clip(CircleShape).background(buttonInk).clickable { openEditor(model, model.selected, null) },
                    contentAlignment = Alignment.Center,
                ) { SfIcon(R.drawable.ic_sf_plus, "添加日子", Color.White, Modifier.size(22.dp)) }
            }
        }
    }
}
