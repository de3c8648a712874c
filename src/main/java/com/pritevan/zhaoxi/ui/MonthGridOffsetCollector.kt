package com.pritevan.zhaoxi.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.flow.FlowCollector

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

internal class MonthGridOffsetCollector(
    private val frog: MutableState<Offset>,
    private val squash: MutableState<Pair<Float, Float>>,
    private val settled: MutableState<Boolean>
) : FlowCollector<Offset?> {
    override suspend fun emit(value: Offset?) {
        val target = value ?: return
        val home = frog.value
        // No known start or a negligible move: jump straight to the target.
        if (home == Offset.Unspecified || hypot(target.x - home.x, target.y - home.y) < 2f) {
            frog.value = target
            squash.value = 1f to 1f
            settled.value = true
            return
        }

        settled.value = false
        val distance = hypot(target.x - home.x, target.y - home.y)
        // Duration grows with distance and is clamped to 0.38–0.64 s; a 210 px hop takes 210/1050
        // + 0.30 = 0.50 s.
        val durationSeconds = min(0.64f, max(0.38f, distance / 1050f + 0.30f))
        val progress = Animatable(0f)
        // Hop along an arc, squashing and stretching through the phases of the jump.
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween((durationSeconds * 1000).toInt(), easing = LinearEasing)
        ) {
            // Cosine easing starts and ends slowly, reaching exactly 1 at the end.
            val eased = (0.5 - cos(PI * this.value) * 0.5).toFloat()
            // Arc peaks mid-hop and is subtracted because screen y grows downward; a 100 px hop
            // rises 36 px, capped at 43.2.
            val arc = sin(PI * this.value).toFloat() * min(43.2f, distance * 0.22f + 14f)
            frog.value = Offset(
                home.x + (target.x - home.x) * eased,
                home.y + (target.y - home.y) * eased - arc
            )
            squash.value = when {
                this.value < 0.14f -> 1.18f to 0.76f
                this.value < 0.55f -> 0.88f to 1.16f
                this.value < 0.86f -> 0.94f to 1.08f
                else -> 1.20f to 0.74f
            }
        }
        // Snap to the exact target and neutral scale.
        frog.value = target
        squash.value = 1f to 1f
        settled.value = true
    }
}
