/*
 * Builds the calendar tab and related date screens in Jetpack Compose. CalendarPage reads and
 * writes the shared AppModel. It switches between a scrolling year list and a month view. The
 * month view is made of CalendarHeader, MonthBoard with its MonthGrid of DayCells, and PerchCard
 * event cards grouped against today. MonthGrid records the on-screen centre of each day cell so a
 * hand-drawn frog (drawFrog) can be drawn over the selected day, while MiniMonth and YearBlock
 * reuse the frog in a compact twelve-month grid that DayPicker shows in a dialog. Dates pass
 * between these as ISO yyyy-MM-dd strings, and the editor and diary screens are reached through
 * openEditor and openDiary, which push Login when the user is not logged in.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevan.zhaoxi.R
import com.pritevan.zhaoxi.data.Lunar
import java.time.LocalDate
import kotlin.math.max

/**
 * Calendar tab screen. Event cards cover a date window that starts at model.selected, but each
 * card's group (past, today, upcoming) is judged against the real current date, so choosing a day
 * far from today can put every card in one group.
 */
@Composable
fun CalendarPage(model: AppModel) {
    // True while the scrolling year list replaces the month view; it lives in this composition,
    // not in the model.
    var yearMode by remember { mutableStateOf(false) }
    // Set the first time the year list opens, so the effect below calls refresh on closing the
    // list but not on the first composition, when yearMode starts false.
    var yearInited by remember { mutableStateOf(false) }
    // Shared by the LazyColumn and both effects: one scrolls it to the current year, the other
    // reads its first visible index.
    val listState = rememberLazyListState()

    // 以「今天」為基準（跨日會變，每次 composition 重算）
    val today = LocalDate.now().toString()
    // 三態視窗 end = 主日期 + 提醒天數（lead<=0 則補 3 天）
    val lead = model.reminderLead().takeIf { it > 0 } ?: 3
    // If model.selected does not parse, the window shrinks to that single string. Example:
    // selected 2024-03-10 with a lead of 0 becomes 3 days, giving windowEnd 2024-03-13.
    val windowEnd = runCatching { LocalDate.parse(model.selected).plusDays(lead.toLong()).toString() }.getOrDefault(model.selected)
    // ISO strings with four-digit years sort like dates, so these string comparisons keep events
    // from selected through windowEnd inclusive: 2024-03-13 is kept, 2024-03-14 is not.
    val window = model.events.filter { it.displayDate >= model.selected && it.displayDate <= windowEnd }
    // Empty groups are dropped, so mascots below are chosen by a group's label, not its index.
    val groups = listOf(
        "已过期" to window.filter { it.displayDate < today },
        "已到来" to window.filter { it.displayDate == today },
        "即将到来" to window.filter { it.displayDate > today },
    ).filter { it.second.isNotEmpty() }

    // 選定日期並跳到該月；keepYear 為 false 時收起選年模式
    fun pick(date: String, keepYear: Boolean) {
        // Year and month are cut from fixed character positions, so date must be in yyyy-MM-dd
        // form; 2024-03-10 sets year 2024 and month 3.
        model.selected = date
        model.year = date.substring(0, 4).toInt()
        model.month = date.substring(5, 7).toInt()
        // refresh runs after year and month are both updated.
        model.refresh()
        // Both callers in this screen pass false, so a pick always leaves the year list.
        if (!keepYear) yearMode = false
    }

    // 選年模式：滾至當前年（相對 1900，限 0–200）
    LaunchedEffect(yearMode) {
        if (yearMode) {
            yearInited = true
            // The list holds years 1900 through 2100, so the index is the year minus 1900, clamped
            // to the 201 items: 2024 scrolls to item 124, 1850 to item 0.
            listState.scrollToItem((model.year - 1900).coerceIn(0, 200))
        } else if (yearInited) {
            // 收合回日曆時重新撈當月
            model.refresh()
        }
    }
    // 選年模式中捲動 → 頂部年份亦同步
    LaunchedEffect(listState.firstVisibleItemIndex) {
        if (yearMode) {
            // Mirrors the scroll position into model.year so the header follows the list: first
            // visible item 124 shows 2024. Only the year changes; model.selected and model.month
            // are left alone.
            val y = 1900 + listState.firstVisibleItemIndex
            if (y != model.year) model.year = y
        }
    }

    // The Scaffold padding keeps content clear of the Tabs bar; the floating plus button is laid
    // out in the same Box, over the content.
    Scaffold(bottomBar = { Tabs(model) }, containerColor = cream) { pad ->
        Box(Modifier.fillMaxSize().padding(pad).statusBarsPadding()) {
            if (yearMode) {
                // 選年模式：條目式年份清單（點年份回該年一月）
                Column(Modifier.fillMaxSize()) {
                    // Here the toggle closes the list without picking, leaving model.year at
                    // whatever the scrolling last set.
                    CalendarHeader(model.year, true, { yearMode = !yearMode }, { model.push(Screen.Records) })
                    LazyColumn(Modifier.weight(1f), state = listState) {
                        // 201 items cover 1900 to 2100, matching the clamp in the scroll effect.
                        items(201) { idx -> // 1900–2100
                            val yr = 1900 + idx
                            Row(
                                Modifier.fillMaxWidth().clickable { pick(LocalDate.of(yr, 1, 1).toString(), false) }
                                    .padding(horizontal = 16.dp, vertical = 11.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                Text("$yr", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                                // Compared against the real current year taken from today's ISO
                                // string, not against the selected year.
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
                    // marked is rebuilt from every event's displayDate on each composition, so
                    // dots show for all of model.events, not only for the window shown below.
                    MonthBoard(
                        year = model.year,
                        month = model.month,
                        selected = model.selected,
                        today = today,
                        marked = model.events.map { it.displayDate }.toSet(),
                        diaryDays = model.diaryDays,
                        onPrev = { model.shiftMonth(-1) },
                        onNext = { model.shiftMonth(1) },
                        onDayClick = { pick(it, false) },
                    )
                    // 日記入口
                    PerchCard(R.drawable.mascot_astro, null, { openDiary(model) }) {
                        // The title follows model.selected; tapping goes through openDiary, which
                        // needs a login.
                        Text("日记 · ${model.selected}", fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    }
                    // 視窗內無事件時顯示新增入口
                    if (groups.isEmpty()) {
                        // The bunny goes in the badge slot at the bottom end rather than perched
                        // on top. The card opens the editor for the selected day with no event.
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
                        // Groups come in past, today, upcoming order; within each group the cards
                        // keep the order of model.events.
                        groups.forEach { (label, items) ->
                            items.forEachIndexed { i, event ->
                                // 每組第一張卡帶吉祥物：過期組是鳥，今日組是貓
                                val mascot = if (i != 0) null else when (label) {
                                    "已过期" -> R.drawable.mascot_bird
                                    "已到来" -> R.drawable.mascot_cat
                                    else -> null
                                }
                                // The group heading is emitted before the group's first card only.
                                if (i == 0) Text(label, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = des, modifier = Modifier.padding(start = 24.dp, top = 14.dp))
                                // The editor gets the event's own displayDate, which can differ
                                // from model.selected because the window spans several days.
                                PerchCard(mascot, null, { openEditor(model, event.displayDate, event) }) {
                                    Column(
                                        Modifier.widthIn(max = 132.dp),
                                        verticalArrangement = Arrangement.spacedBy(3.dp),
                                    ) {
                                        Text(
                                            event.displayDate,
                                            fontSize = 12.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        // Titles may wrap to four lines inside the 132 dp width
                                        // before they are cut with an ellipsis.
                                        Text(
                                            event.title,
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
                    Spacer(Modifier.height(88.dp)) // 留空避開浮動 +
                }
            }
            // The plus button is drawn only in month mode, on top of the scrolling column, and
            // always targets model.selected.
            if (!yearMode) {
                Box(
                    Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 16.dp).size(56.dp).clip(CircleShape).background(buttonInk).clickable { openEditor(model, model.selected, null) },
                    contentAlignment = Alignment.Center,
                ) { SfIcon(R.drawable.ic_sf_plus, "添加日子", Color.White, Modifier.size(22.dp)) }
            }
        }
    }
}

// Hand-drawn frog: a soft shadow, an oval body with two small ovals at its bottom,
// white eyes on top and a small mouth. The frog is squashed around its center.
private fun DrawScope.drawFrog(center: Offset, radius: Float, squashX: Float, squashY: Float) {
    // The shadow is drawn before and outside the transform, so squashing changes the body but
    // never the shadow. It is an ellipse 1.44 radius wide whose top sits 0.72 radius below center.
    drawOval(
        color = Color(0.25f, 0.25f, 0.25f, 0.16f),
        topLeft = Offset(center.x - radius * 0.72f, center.y + radius * 0.72f),
        size = Size(radius * 1.44f, radius * 0.36f)
    )
    // Translating to center, scaling about the origin and translating back scales everything about
    // center: with squashX 1.2, a point one radius right of center lands 1.2 radius away.
    withTransform({
        translate(center.x, center.y)
        scale(scaleX = squashX, scaleY = squashY, pivot = Offset.Zero)
        translate(-center.x, -center.y)
    }) {
        // The stroke grows with the frog but never drops below 0.8 px: radius 20 px gives 1.8 px,
        // while radius 8 px gives 0.72 px, so 0.8 px is used.
        val strokeWidth = max(0.8f, radius * 0.09f)
        val outline = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // The body spans two radii across and runs from 0.78 radius above center to 0.94 radius
        // below it, a height of 1.72 radius.
        val bodyTopLeft = Offset(center.x - radius, center.y - radius * 0.78f)
        val bodySize = Size(radius * 2f, radius * 1.72f)
        val earSize = Size(radius * 0.46f, radius * 0.28f)
        // Both small ovals start 0.62 radius below center and end at 0.90, inside the body's
        // bottom edge. They sit symmetrically: the left spans -0.78 to -0.32 radius, the right
        // 0.32 to 0.78.
        val leftEarTopLeft = Offset(center.x - radius * 0.78f, center.y + radius * 0.62f)
        val rightEarTopLeft = Offset(center.x + radius * 0.32f, center.y + radius * 0.62f)

        // fill
        drawOval(color = frogGreen, topLeft = bodyTopLeft, size = bodySize)
        drawOval(color = frogGreen, topLeft = leftEarTopLeft, size = earSize)
        drawOval(color = frogGreen, topLeft = rightEarTopLeft, size = earSize)

        // white eyes
        val eyeRadius = radius * 0.34f
        // Eye centres sit on the body's top edge, 0.78 radius above center, so each white circle
        // bulges out above the outline.
        val leftEyeCenter = Offset(center.x - radius * 0.38f, center.y - radius * 0.78f)
        val rightEyeCenter = Offset(center.x + radius * 0.38f, center.y - radius * 0.78f)
        drawCircle(color = Color.White, radius = eyeRadius, center = leftEyeCenter)
        drawCircle(color = Color.White, radius = eyeRadius, center = rightEyeCenter)
        // pupils
        val pupilRadius = eyeRadius * 0.46f
        // Each pupil is nudged right and down by 8% of the eye radius.
        drawCircle(
            color = frogInk,
            radius = pupilRadius,
            center = leftEyeCenter + Offset(eyeRadius * 0.08f, eyeRadius * 0.08f)
        )
        drawCircle(
            color = frogInk,
            radius = pupilRadius,
            center = rightEyeCenter + Offset(eyeRadius * 0.08f, eyeRadius * 0.08f)
        )

        // outlines
        drawOval(color = frogInk, topLeft = bodyTopLeft, size = bodySize, style = outline)
        // Stroking after every fill keeps each outline on top of neighbouring fills, such as the
        // eye rings where they overlap the body.
        drawOval(color = frogInk, topLeft = leftEarTopLeft, size = earSize, style = outline)
        drawOval(color = frogInk, topLeft = rightEarTopLeft, size = earSize, style = outline)
        drawCircle(color = frogInk, radius = eyeRadius, center = leftEyeCenter, style = outline)
        drawCircle(color = frogInk, radius = eyeRadius, center = rightEyeCenter, style = outline)

        // mouth
        val mouthStart = Offset(center.x - radius * 0.22f, center.y + radius * 0.18f)
        val mouthMid = Offset(center.x, center.y + radius * 0.42f)
        val mouthEnd = Offset(center.x + radius * 0.22f, center.y + radius * 0.18f)
        // The curve runs between two points 0.18 radius below center, with its control point 0.42
        // radius below. The drawn curve dips only to 0.30 radius, halfway between the ends and the
        // control point, giving a small downward smile.
        val mouth = Path().apply {
            moveTo(mouthStart.x, mouthStart.y)
            quadraticTo(mouthMid.x, mouthMid.y, mouthEnd.x, mouthEnd.y)
        }
        drawPath(path = mouth, color = frogInk, style = outline)
    }
}

/**
 * Card that can carry a mascot image overlapping its top edge and a badge image at its bottom end;
 * the whole Box, mascot and badge included, is one click target. Only three mascot drawables have
 * sizes here; any other mascotRes gets height 0 and no top gap.
 */
@Composable
private fun PerchCard(
    mascotRes: Int?,
    badgeRes: Int?,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // Displayed height of the mascot image sitting on top of the card.
    val mascotImageHeightDp = when (mascotRes) {
        R.drawable.mascot_cat -> 49.dp
        R.drawable.mascot_bird -> 42.2f.dp
        R.drawable.mascot_astro -> 57.dp
        else -> 0.dp
    }
    // Share of the mascot image height that lies above the card's top edge.
    val mascotBboxFraction = when (mascotRes) {
        R.drawable.mascot_cat -> 0.94f
        R.drawable.mascot_bird -> 0.93f
        R.drawable.mascot_astro -> 0.74f
        else -> 0f
    }
    // Example: the cat is 49 dp tall with 94% above the card, so the card starts 46.06 dp down.
    // The astro gives 57 × 0.74 = 42.18 dp, leaving more of it overlapping the card.
    val cardTopGapDp = mascotImageHeightDp * mascotBboxFraction
    // A badge reserves extra bottom space twice: 8 dp instead of 6 dp on the outer Box and 22 dp
    // inside the card's padding.
    val cardHasBadge = badgeRes != null

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(
                start = 0.dp,
                top = 4.dp,
                end = 0.dp,
                bottom = if (cardHasBadge) 8.dp else 6.dp
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // The card is pushed down so the mascot overlaps its top edge, and leaves
        // room at the bottom for the badge.
        Column(
            modifier = Modifier
                .padding(
                    start = 0.dp,
                    top = cardTopGapDp,
                    end = 0.dp,
                    bottom = if (cardHasBadge) 22.dp else 0.dp
                )
                .fillMaxWidth()
                .background(
                    color = card,
                    shape = RoundedCornerShape(16.dp)
                )
                .border(1.dp, softBorder, RoundedCornerShape(16.dp))
        ) {
            content()
        }
        if (mascotRes != null) {
            // Drawn after the card, so it paints on top. It is anchored at the Box top, while the
            // card is pushed down by cardTopGapDp.
            Image(
                painter = painterResource(mascotRes),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .height(mascotImageHeightDp),
                contentScale = ContentScale.FillHeight
            )
        }
        if (badgeRes != null) {
            // The badge sits in the reserved 22 dp bottom padding and is lifted 8 dp. At 46 dp
            // tall, its lower 14 dp stay below the card and the rest overlaps the card's lower
            // right corner.
            Image(
                painter = painterResource(badgeRes),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(start = 0.dp, end = 9.dp)
                    .offset(y = (-8).dp)
                    .height(46.dp),
                contentScale = ContentScale.FillHeight
            )
        }
    }
}

// Selects the given ISO date; moves the shown month to it when needed, and either
// closes the picker or reloads the month.
fun pickDate(m: AppModel, showPicker: MutableState<Boolean>, v: String, alwaysDay: Boolean) {
    // Input that does not parse returns before anything is changed.
    val d = runCatching { LocalDate.parse(v) }.getOrNull() ?: return
    m.selected = v
    // Compared against the month the model shows: picking 2024-03-20 while 2024-03 is shown leaves
    // year and month alone.
    val monthChanged = d.year != m.year || d.monthValue != m.month
    if (monthChanged) {
        m.year = d.year
        m.month = d.monthValue
    }
    // With alwaysDay true, the picker is closed and refresh is not called even if the month
    // changed. Otherwise refresh runs only when the month moved.
    if (alwaysDay) showPicker.value = false else if (monthChanged) m.refresh()
}

/**
 * Header row. The year text and the chevron both call onYear, and the chevron points up while
 * yearsOpen is true. A weighted spacer pushes the list icon to the far end.
 */
@Composable
private fun CalendarHeader(year: Int, yearsOpen: Boolean, onYear: () -> Unit, onRecords: () -> Unit) = Row(
    Modifier.fillMaxWidth().padding(start = 24.dp, top = 4.dp, end = 16.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
) {
    Text(
        "${year}年", Modifier.quietClick(onYear),
        ink, 36.sp, fontFamily = FontFamily.Serif,
    )
    SfIcon(if (yearsOpen) R.drawable.ic_sf_chevron_up else R.drawable.ic_sf_chevron_down, "选择年份", ink,
        Modifier.padding(start = 2.dp).size(22.dp).quietClick(onYear))
    Spacer(Modifier.weight(1f))
    SfIcon(R.drawable.ic_sf_list, "记录", ink,
        Modifier.size(22.dp).quietClick(onRecords))
}

// Clickable without a ripple or other indication.
@Composable
private fun Modifier.quietClick(onClick: () -> Unit): Modifier =
    clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)

/**
 * Without a login the diary screen is not pushed; Login is pushed instead.
 */
private fun openDiary(m: AppModel) { m.push(if (!m.net.loggedIn) Screen.Login else Screen.Diary(m.selected)) }

/** Like openDiary: without a login this opens Login instead. */
private fun openEditor(m: AppModel, date: String, event: DayEvent?) { m.push(if (!m.net.loggedIn) Screen.Login else Screen.Editor(date, event)) }

/**
 * Frame around the month grid, with a dog image at its top centre and previous and next month
 * arrows beside it. The grid column is pushed down by arrowTop, 49.5 × 0.9 = 44.55 dp, so the dog
 * overlaps the top border by about a tenth of its height.
 */
@Composable
private fun MonthBoard(
    year: Int,
    month: Int,
    selected: String,
    today: String,
    marked: Set<String>,
    diaryDays: Set<String>,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onDayClick: (String) -> Unit
) {
    val mascotHeight = 49.5.dp
    val arrowSize = 32.dp
    val arrowTop = mascotHeight * 0.9f
    val outerPadding = 34.dp
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.padding(horizontal = outerPadding).padding(top = arrowTop)) {
            Spacer(Modifier.height(16.dp))
            // Weekday labels start on Monday, matching MonthGrid's Monday-based rows.
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(20.dp)) {
                listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                    Text(it, Modifier.weight(1f), color = ink, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
            }
            Spacer(Modifier.height(8.dp))
            // marked is passed on as MonthGrid's events set.
            MonthGrid(year, month, selected, today, marked, diaryDays, onDayClick)
            Spacer(Modifier.height(10.dp))
        }
        // Rounded border around the board, starting just below the mascot
        Canvas(Modifier.matchParentSize().padding(horizontal = outerPadding)) {
            // The stroke's top is at arrowTop, matching the column's top padding. The 0.75 dp
            // inset is half the 1.5 dp stroke, so the line stays inside the canvas.
            val top = arrowTop.toPx()
            val inset = 0.75.dp.toPx()
            val p = Path().apply { addRoundRect(RoundRect(inset, top, size.width - inset, size.height - inset, CornerRadius(18.dp.toPx()))) }
            drawPath(p, softBorder, style = Stroke(1.5.dp.toPx()))
        }
        Image(painterResource(R.drawable.mascot_dog), "小狗",
            Modifier.align(Alignment.TopCenter).height(mascotHeight),
            contentScale = ContentScale.FillHeight)
        // The arrows start 21 dp above arrowTop, at about 23.55 dp from the top. At 32 dp tall
        // they reach 55.55 dp, so they straddle the border line at 44.55 dp.
        Image(painterResource(R.drawable.ic_arrow_left), "上一月",
            Modifier.align(Alignment.TopStart).padding(start = 12.dp).offset(y = arrowTop - 21.dp).size(arrowSize).clickable(onClick = onPrev))
        Image(painterResource(R.drawable.ic_arrow_right), "下一月",
            Modifier.align(Alignment.TopEnd).padding(end = 12.dp).offset(y = arrowTop - 21.dp).size(arrowSize).clickable(onClick = onNext))
    }
}

// Lays out one calendar month as six weeks of day cells and tracks where the selected day is drawn.
@Composable
private fun MonthGrid(
    year: Int, month: Int, selected: String, today: String,
    events: Set<String>, diaryDays: Set<String>, onDayClick: (String) -> Unit,
) {
    val firstDay = LocalDate.of(year, month, 1)
    // dayOfWeek: Mon=1 .. Sun=7. Offset from Monday => (value + 6) % 7.  Mon-based rows start at Mon.
    val startOffset = (firstDay.dayOfWeek.value + 6) % 7  // Mon=0, Fri=4
    // Always 42 days, starting on the Monday on or before the 1st. A month that starts on
    // Wednesday (offset 2) begins two days into the previous month, and the grid ends in the next.
    val days = (0 until 42).map { firstDay.minusDays(startOffset.toLong()).plusDays(it.toLong()) }
    val weeks = days.chunked(7)

    // Frog: measure grid bounds + each day-cell's centre so the frog can jump to the selection.
    var gridBounds by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Centres are keyed by ISO date and kept across recompositions and month changes. A recorded
    // centre stays until that date's cell reports again.
    val dayCenters = remember { mutableStateMapOf<String, Offset>() }
    // Unspecified until the collector first gives a position; the frog overlay is skipped until
    // then.
    val frog = remember { mutableStateOf(Offset.Unspecified) }
    val frogPos by frog
    // Horizontal and vertical squash factors, where 1 to 1 means no squash; passed straight into
    // drawFrog.
    val squashState = remember { mutableStateOf(1f to 1f) }
    val squash by squashState
    // Handed to the collector with frog and squashState. While it is false, no cell draws the
    // selection ring.
    val settledState = remember { mutableStateOf(true) }
    val settled by settledState

    // Move the frog to the centre of the selected day whenever that centre becomes known or changes.
    LaunchedEffect(selected) {
        // The flow restarts for each new selected date. It emits that date's entry in dayCenters,
        // null before its cell has been positioned, and again whenever the entry changes.
        snapshotFlow { dayCenters[selected] }.collect(MonthGridOffsetCollector(frog, squashState, settledState))
    }

    // These coordinates let each cell centre be converted into this Box's local space, which is
    // the same space the frog Canvas draws in.
    Box(Modifier.fillMaxWidth().onGloballyPositioned { gridBounds = it }) {
        // Frog overlay, drawn once its position is known.
        if (frogPos != Offset.Unspecified) {
            Canvas(Modifier.matchParentSize()) {
                // Radius 12 dp makes the unsquashed frog 24 dp wide, the same size as DayCell's
                // number circle.
                drawFrog(frogPos, 12.dp.toPx(), squash.first, squash.second)
            }
        }
        Column {
            weeks.forEach { week ->
                Row(Modifier.fillMaxWidth().height(56.dp)) {
                    week.forEach { d ->
                        val iso = d.toString()
                        // The first value becomes the cell's sub-label and the second chooses its
                        // accent colour.
                        val lunar = Lunar.brief(iso)
                        // Days from neighbouring months are drawn faded but stay clickable.
                        val isMonth = d.monthValue == month && d.year == year
                        // A day counts as selected only while the frog is settled.
                        val isSelected = iso == selected && settled
                        // The filled today circle is skipped when today is also the selected day,
                        // so the ring shows instead. The date must also fall in the shown month.
                        val isToday = isMonth && iso == today && iso != selected
                        val hasEvent = iso in events
                        val hasDiary = iso in diaryDays
                        DayCell(
                            day = d.dayOfMonth,
                            sub = lunar.first, subAccent = lunar.second,
                            inMonth = isMonth, isSelected = isSelected, isToday = isToday,
                            hasBlueDot = hasEvent, hasOrangeDot = hasDiary,
                            onPositioned = { coords ->
                                // Record the cell's centre in grid-local coordinates.
                                gridBounds?.let { bounds ->
                                    val size = coords.size
                                    // A centre is recorded only once gridBounds is known; a cell
                                    // positioned earlier is skipped until it reports again.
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

/**
 * Day cell that takes an equal share of a week row and is 56 dp tall; days outside the month are
 * drawn at 45% opacity.
 */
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
    Column(
        modifier = Modifier.weight(1f).height(56.dp).alpha(if (inMonth) 1f else 0.45f).quietClick(onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 日数字节点：上报自身坐标，选中时加描边圆环
        Box(
            modifier = Modifier
                .padding(top = 2.dp)
                .size(24.dp)
                .onGloballyPositioned(onPositioned)
                .let {
                    // Selected beats today: a selected day gets only the ring, never the filled
                    // circle.
                    if (isSelected) {
                        it.border(1.5.dp, accent, CircleShape)
                    } else if (isToday) {
                        it.background(accent, CircleShape)
                    } else {
                        it
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // White text is for the filled today circle; numbers outside the month use the muted
            // colour.
            val numberColor = when {
                isToday -> Color.White
                inMonth -> ink
                else -> des
            }
            Text(
                text = day.toString(),
                color = numberColor,
                fontSize = 15.sp,
                fontWeight = if (isToday) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
        // 副标题文字，下方为蓝色圆点与橙色方点标记
        Text(text = sub, color = if (subAccent) accent else des, fontSize = 9.sp, maxLines = 1)
        Row(
            modifier = Modifier.padding(top = 1.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Either mark or both can show, 2 dp apart; with neither, the row has no content.
            if (hasBlueDot) {
                Box(modifier = Modifier.size(5.dp).background(dotBlue, CircleShape))
            }
            if (hasOrangeDot) {
                Box(
                    modifier = Modifier
                        .size(5.dp)
                        .background(accent, RoundedCornerShape(1.dp)),
                )
            }
        }
    }
}

/**
 * Lays out all twelve months of one year, passing selected, today and onPick unchanged to
 * every month.
 */
@Composable
private fun YearBlock(
    year: Int,
    selected: String,
    today: String,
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
                    // Example: row 2, column 1 gives month 2 × 3 + 1 + 1 = 8.
                    val month = row * 3 + col + 1
                    MiniMonth(
                        year,
                        month,
                        selected,
                        today,
                        onPick,
                        Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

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
    // Same Monday-based offset as MonthGrid: a month starting on Sunday (value 7) has lead 6.
    val lead = (first.dayOfWeek.value + 6) % 7
    // Zero-padded so the prefix matches ISO strings: year 2024, month 3 gives 2024-03.
    val monthPrefix = "%04d-%02d".format(year, month)
    // The month title is tinted when either the selected date or today falls in this month.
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
        for (week in 0 until 6) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                for (weekday in 0 until 7) {
                    // Same 42-day span as MonthGrid, starting lead days before the 1st.
                    val date = first.minusDays(lead.toLong()).plusDays((week * 7 + weekday).toLong())
                    val iso = date.toString()
                    // Only the month number is compared. Within a 42-day span, the same month
                    // number cannot come from another year.
                    val inMonth = date.monthValue == month
                    val isSelected = iso == selected
                    // Remembered per date and onPick, so each cell keeps the same lambda across
                    // recompositions.
                    val click = remember(onPick, iso) { { onPick(iso) } }
                    Box(
                        modifier = Modifier.weight(1f).height(16.dp).quietClick(click),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (isSelected) {
                            // The frog fills the 14 dp box with no squash, and the number is drawn
                            // over it in white.
                            Canvas(modifier = Modifier.size(14.dp)) {
                                drawFrog(center, size.minDimension / 2f, squashX = 1f, squashY = 1f)
                            }
                        }
                        // Today, unless selected, gets an accent ring around its number; a
                        // selected day shows the frog instead.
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

/**
 * Records screen that lists diary days or events, newest first, with a two-part switch between the
 * lists.
 */
@Composable
fun RecordsPage(model: AppModel) {
    // true = 日记, false = 事件（两个独立数据源）
    var diary by remember { mutableStateOf(true) }
    Page("记录", model::pop) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp).background(card, RoundedCornerShape(8.dp))
            .padding(3.dp)) {
            // Each segment sets diary to its own flag; the active one is filled with the accent
            // colour.
            listOf(true to "日记", false to "事件").forEach { (isDiary, label) ->
                Box(Modifier.weight(1f).clip(RoundedCornerShape(6.dp))
                    .background(if (diary == isDiary) accent else Color.Transparent)
                    .clickable { diary = isDiary }.padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center) {
                    Text(label, color = if (diary == isDiary) Color.White else ink, fontSize = 13.sp)
                }
            }
        }
        val items: List<Pair<String, String>> = if (diary) {
            // Diary rows pair each date with a fixed label, because diaryDays holds only dates.
            model.diaryDays.sortedDescending().map { it to "查看日记" }
        } else {
            // ISO date strings sort newest first here, as they sort like dates.
            model.events.sortedByDescending { it.displayDate }.map { it.displayDate to it.title }
        }
        if (items.isEmpty()) {
            Text("还没有记录", Modifier.padding(top = 48.dp).fillMaxWidth(),
                color = des, textAlign = TextAlign.Center)
        } else {
            items.forEach { (date, title) ->
                Column(Modifier.fillMaxWidth().padding(top = 8.dp)
                    .background(card, RoundedCornerShape(12.dp))
                    .clickable {
                        // Event rows always go through openEditor. Diary rows open the diary only
                        // when logged in; otherwise the tap does nothing.
                        if (!diary) {
                            // The event is found again by date and title; if two events share
                            // both, the first one in model.events is opened.
                            model.events.firstOrNull { it.displayDate == date && it.title == title }
                                ?.let { openEditor(model, date, it) }
                        } else if (model.net.loggedIn) {
                            model.push(Screen.Diary(date))
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(date, fontSize = 12.sp, color = des)
                    Text(title, fontSize = 16.sp, color = ink, modifier = Modifier.padding(top = 2.dp))
                }
            }
        }
    }
}

// Formats an ISO date as "M月d日"; returns the input unchanged if it cannot be parsed.
fun monthDay(date: String): String {
    // Example: 2024-03-05 gives 3月5日, with no zero padding.
    val parsed = runCatching { LocalDate.parse(date) }.getOrNull() ?: return date
    return "${parsed.monthValue}月${parsed.dayOfMonth}日"
}

/**
 * Fixed sample of the month board for November 2026, with one event day and one diary day; it
 * takes no model.
 */
@Composable
private fun CalendarPreview() {
    Column(
        modifier = Modifier.background(cream).padding(top = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("2026年", modifier = Modifier.padding(start = 24.dp), color = ink, fontSize = 36.sp, fontFamily = FontFamily.Serif)
        MonthBoard(
            year = 2026,
            month = 11,
            selected = "2026-11-17",
            today = "2026-11-17",
            marked = setOf("2026-11-17"),
            diaryDays = setOf("2026-11-20"),
            onPrev = {},
            onNext = {},
            onDayClick = {},
        )
    }
}

/** The editor's date picker: one year of MiniMonths, with the previous and the next year. */
@Composable
internal fun DayPicker(selected: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // The shown year starts from selected, or from the current year when selected does not parse.
    // The arrows change only this local year; selected itself stays unchanged until onPick.
    var year by remember { mutableStateOf(runCatching { LocalDate.parse(selected).year }.getOrDefault(LocalDate.now().year)) }
    // Picking a day only calls onPick. The dialog's single button and an outside tap both call
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("取消") } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SfIcon(R.drawable.ic_arrow_left, "上一年", ink, Modifier.size(28.dp).quietClick { year-- })
                Text("${year}年", Modifier.weight(1f), color = ink, textAlign = TextAlign.Center)
                SfIcon(R.drawable.ic_arrow_right, "下一年", ink, Modifier.size(28.dp).quietClick { year++ })
            }
        },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { YearBlock(year, selected, LocalDate.now().toString(), onPick) } },
    )
}
