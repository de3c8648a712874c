/*
 * Grants the microphone permission and feeds a synthetic tone through ShadowAudioRecord, then
 * drives the note field's hold-to-talk button. The tests check a finished take adding recognised
 * text, sliding up cancelling it, and a stopped speech server showing its failure message. The
 * source is installed before each test and cleared after it.
 */
package com.pritevan.zhaoxi

import android.Manifest
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.down
import androidx.compose.ui.test.moveBy
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.up
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

class VoiceTest : AppTest() {
    /** The microphone: a 440 Hz tone, delivered at about the pace a real one would. */
    @Before
    fun microphone() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var sample = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // At 16000 samples a second of 2 bytes each, 32 bytes take 1 ms, so for example a
                // 3200-byte read sleeps 100 ms.
                Thread.sleep(sizeInBytes / 32L)
                for (i in 0 until sizeInBytes / 2) {
                    // The sample counter runs on across reads, so the 440 Hz wave at a 16 kHz rate
                    // stays continuous. An amplitude of 8000 fits in 16-bit samples.
                    val value = (sin(2 * PI * 440 * sample++ / 16000) * 8000).toInt()
                    // Each 16-bit sample is written low byte first, then high byte.
                    audioData[offsetInBytes + 2 * i] = value.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
                }
                return sizeInBytes
            }

            // Direct-buffer reads report the full size but write nothing.
            override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int = sizeInBytes
        })
    }

    @After
    fun quiet() = ShadowAudioRecord.clearSource()

    private fun holdNoteButton(whileHeld: () -> Unit) {
        // The press goes down and is held. The release is sent to the button under its held label,
        // 松开 结束.
        rule.onAllNodes(hasText("按住说说明")).onLast().performTouchInput { down(center) }
        whileHeld()
        rule.onAllNodes(hasText("松开 结束")).onLast().performTouchInput { up() }
    }

    @Test
    fun holdingTheNoteButtonAddsWhatWasHeard() {
        signIn("13800000020")
        tapIcon("添加日子")
        holdNoteButton { waitFor("秒的声音") }
        // The recognised sentence must appear in an editable field, meaning it landed in the note
        // rather than only in the recording label.
        until { rule.onAllNodes(hasText("秒的声音。", substring = true)).fetchSemanticsNodes().any { it.config.toString().contains("EditableText") } }
        waitFor("按住说说明")
        assertTrue(backend.speechTokens.isNotEmpty())
    }

    @Test
    fun slidingUpCancelsTheTake() {
        signIn("13800000022")
        tapIcon("添加日子")
        holdNoteButton {
            waitFor("秒的声音")
            // Dragging 400 px upward while held switches the button to its cancel prompt.
            rule.onAllNodes(hasText("松开 结束")).onLast().performTouchInput { moveBy(Offset(0f, -400f)) }
            waitFor("松开手指，取消输入")
        }
        waitFor("按住说说明")
        // The note field still shows its hint, so the cancelled take added nothing.
        waitFor("补充一句，或按住下方说话")
    }

    @Test
    fun aFailureShowsItsMessage() {
        signIn("13800000021")
        tapIcon("添加日子")
        // The speech server is stopped before the press, so recognition fails and its message is
        // shown as a toast.
        speech.stop()
        holdNoteButton { waitToast("没有网络，语音识别需要联网") }
        waitFor("按住说说明")
    }
}
