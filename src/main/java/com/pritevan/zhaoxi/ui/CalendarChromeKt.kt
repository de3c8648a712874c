package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.pritevan.zhaoxi.R
import kotlin.math.max

// Hand-drawn frog: a soft shadow, an oval body with two small ovals at its bottom,
// white eyes on top and a small mouth. The frog is squashed around its center.
private fun DrawScope.drawFrog(center: Offset, radius: Float, squashX: Float, squashY: Float) {
    // Shadow band runs from 0.72 to 1.08 radius below the center. It is half the 1.44 radius width
    // on each side.
    drawOval(
        color = Color(0.25f, 0.25f, 0.25f, 0.16f),
        topLeft = Offset(center.x - radius * 0.72f, center.y + radius * 0.72f),
        size = Size(radius * 1.44f, radius * 0.36f)
    )
    // Scales around the frog's center rather than the canvas origin, so squashing keeps the frog
    // in place. For example, squashX = 1.2 widens the body to 2.4 × radius, centered. The shadow
    // above is drawn outside this block, so it is never squashed.
    withTransform({
        translate(center.x, center.y)
        scale(scaleX = squashX, scaleY = squashY, pivot = Offset.Zero)
        translate(-center.x, -center.y)
    }) {
        // Keeps the outline at least 0.8 px on small frogs. At radius 5, 0.45 is raised to 0.8.
        val strokeWidth = max(0.8f, radius * 0.09f)
        val outline = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)

        val bodyTopLeft = Offset(center.x - radius, center.y - radius * 0.78f)
        val bodySize = Size(radius * 2f, radius * 1.72f)
        val earSize = Size(radius * 0.46f, radius * 0.28f)
        // The two small ovals mirror each other: one spans -0.78 to -0.32 radius, the other 0.32
        // to 0.78. Both end at 0.90 radius, just inside the body bottom at 0.94.
        val leftEarTopLeft = Offset(center.x - radius * 0.78f, center.y + radius * 0.62f)
        val rightEarTopLeft = Offset(center.x + radius * 0.32f, center.y + radius * 0.62f)

        // fill
        drawOval(color = frogGreen, topLeft = bodyTopLeft, size = bodySize)
        drawOval(color = frogGreen, topLeft = leftEarTopLeft, size = earSize)
        drawOval(color = frogGreen, topLeft = rightEarTopLeft, size = earSize)

        // white eyes
        val eyeRadius = radius * 0.34f
        // Eye centers sit on the body's top edge (center.y - 0.78 radius), so the eyes bulge above
        // the body.
        val leftEyeCenter = Offset(center.x - radius * 0.38f, center.y - radius * 0.78f)
        val rightEyeCenter = Offset(center.x + radius * 0.38f, center.y - radius * 0.78f)
        drawCircle(color = Color.White, radius = eyeRadius, center = leftEyeCenter)
        drawCircle(color = Color.White, radius = eyeRadius, center = rightEyeCenter)
        // pupils
        val pupilRadius = eyeRadius * 0.46f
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
        drawOval(color = frogInk, topLeft = leftEarTopLeft, size = earSize, style = outline)
        drawOval(color = frogInk, topLeft = rightEarTopLeft, size = earSize, style = outline)
        drawCircle(color = frogInk, radius = eyeRadius, center = leftEyeCenter, style = outline)
        drawCircle(color = frogInk, radius = eyeRadius, center = rightEyeCenter, style = outline)

        // mouth
        val mouthStart = Offset(center.x - radius * 0.22f, center.y + radius * 0.18f)
        val mouthMid = Offset(center.x, center.y + radius * 0.42f)
        val mouthEnd = Offset(center.x + radius * 0.22f, center.y + radius * 0.18f)
        val mouth = Path().apply {
            moveTo(mouthStart.x, mouthStart.y)
            // The curve passes through its midpoint, not the control point. With ends at 0.18
            // radius and the control at 0.42, it bottoms out at 0.30 radius below the center.
            quadraticTo(mouthMid.x, mouthMid.y, mouthEnd.x, mouthEnd.y)
        }
        drawPath(path = mouth, color = frogInk, style = outline)
    }
}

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
    // Pushes the card down by the mascot part meant to stand above it. For mascot_cat this is 49 ×
    // 0.94 = 46.06 dp. With no mascot or an unlisted one, it is 0 dp.
    val cardTopGapDp = mascotImageHeightDp * mascotBboxFraction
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
            // Placed after the Column so it draws over the card's top edge.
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
