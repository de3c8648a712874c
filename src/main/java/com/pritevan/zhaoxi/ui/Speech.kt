/*
 * Implements hold-to-talk input. SpeechButton runs one gesture loop per press. It checks a shared
 * SpeechGate, asks for microphone permission if needed, and starts NlsSpeech. It reports what was
 * heard through onFace, and at release it ends the recognizer and passes the text to onSpoken only
 * if the press was not cancelled. SpeechFaceLine shows those faces, and SpeechDock lays out the
 * buttons.
 */
package com.pritevan.zhaoxi.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.pritevan.zhaoxi.data.Net
import com.pritevan.zhaoxi.data.NlsSpeech

/** The bottom row that holds a page's hold-to-talk buttons. */
@Composable
fun SpeechDock(content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().background(card).padding(horizontal = 12.dp, vertical = 8.dp), content = content)
}

/** What a held button has heard so far, or the cancel hint once the finger slid up. */
@Composable
internal fun SpeechFaceLine(face: SpeechFace) {
    // The cancel hint takes precedence over the heard text, and an empty line renders nothing.
    val line = if (face.cancel) "松开手指，取消输入" else face.text
    if (line.isNotEmpty()) Text(line, Modifier.fillMaxWidth().background(cream).padding(12.dp), color = if (face.cancel) accent else ink)
}

/** Hold to talk: the text heard goes to onSpoken on release, unless the finger slid up to cancel. */
@Composable
internal fun SpeechButton(
    gate: SpeechGate,
    net: Net,
    onToast: (String) -> Unit,
    label: String?,
    onSpoken: (String) -> Unit,
    onFace: (SpeechFace) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The launcher's result is ignored, so after the permission is granted the user has to press
    // again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    var held by remember { mutableStateOf(false) }
    Box(
        modifier.padding(4.dp).height(44.dp).background(if (held) accent else buttonInk, RoundedCornerShape(12.dp))
            .pointerInput(gate, net) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // The gate is shared by a page's buttons, so a press is ignored while any
                    // recognition, including one still finishing after release, holds it.
                    if (gate.busy) return@awaitEachGesture
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        permission.launch(Manifest.permission.RECORD_AUDIO)
                        // The press that triggered the permission request starts no recognition.
                        return@awaitEachGesture
                    }
                    // busy stays set from here until done runs after speech.end reports back, so a
                    // second press cannot overlap.
                    gate.busy = true
                    held = true
                    val listen = SpeechListen()
                    val speech = NlsSpeech(net)
                    speech.start(
                        onText = { text ->
                            listen.text = text
                            listen.heard = true
                            onFace(SpeechFace(listen.cancel, text))
                        },
                        onFailure = { message -> listen.failure = message; onToast(message) },
                    )
                    // The press becomes a cancel once the finger is more than 80dp above the down
                    // point. At density 3, a press at y=900px cancels above y=660px.
                    val cancelDistance = 80.dp.toPx()
                    while (true) {
                        // The loop ends when the pointer leaves the event or is released.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        val cancel = down.position.y - change.position.y > cancelDistance
                        // onFace fires only when the cancel state flips, not on every move.
                        if (cancel != listen.cancel) {
                            listen.cancel = cancel
                            onFace(SpeechFace(cancel, listen.text))
                        }
                    }
                    held = false
                    // Whether to discard is fixed at release, so results that arrive later cannot
                    // undo a cancel.
                    listen.discard = listen.cancel
                    listen.done = {
                        if (!listen.discard && listen.heard && listen.text.isNotEmpty()) onSpoken(listen.text)
                        onFace(SpeechFace(false, ""))
                        gate.busy = false
                    }
                    speech.end(discard = listen.discard) { listen.finish() }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // A null label falls back to "话", so the default caption is "按住说话".
        Text(if (held) "松开 结束" else "按住说" + (label ?: "话"), color = card)
    }
}
