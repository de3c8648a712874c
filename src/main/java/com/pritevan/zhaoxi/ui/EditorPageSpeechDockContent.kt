/*
 * Fills the editor's speech dock with two equally weighted SpeechButtons, one for the title and
 * one for the note. Both share the gate, net, toast handler and face callback. Title dictation is
 * joined straight onto titleState, while note dictation goes on a new line of noteState. Both
 * buttons write into the single speechState, so the most recently reported face wins.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class EditorPageSpeechDockContent(
    private val gate: SpeechGate,
    private val model: AppModel,
    private val titleState: MutableState<String>,
    private val speechState: MutableState<SpeechFace>,
    private val noteState: MutableState<String>,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        val net = model.net
        val onToast = remember(model) { { message: String -> model.toast = message } }
        // Joins dictation to the title with no separator: "ab" plus "cd" gives "abcd". An empty
        // title takes the dictated text as it is.
        val onSpokenTitle = remember {
            { spoken: String ->
                titleState.value =
                    if (titleState.value.isEmpty()) spoken else titleState.value + spoken
            }
        }
        val onFace = remember { { face: SpeechFace -> speechState.value = face } }
        SpeechButton(
            gate = gate,
            net = net,
            onToast = onToast,
            label = "标题",
            onSpoken = onSpokenTitle,
            onFace = onFace,
            modifier = with(scope) { Modifier.weight(1f) },
        )
        val onSpokenNote = remember {
            { spoken: String ->
                // Dictated text goes on its own line after any existing note.
                noteState.value =
                    if (noteState.value.isEmpty()) {
                        spoken
                    } else {
                        buildString {
                            append(noteState.value)
                            // Adds a newline only if the note lacks one at its end: "x" plus "y"
                            // and "x\n" plus "y" both give "x\ny".
                            if (!noteState.value.endsWith("\n")) append("\n")
                            append(spoken)
                        }
                    }
            }
        }
        SpeechButton(
            gate = gate,
            net = net,
            onToast = onToast,
            label = "说明",
            onSpoken = onSpokenNote,
            onFace = onFace,
            modifier = with(scope) { Modifier.weight(1f) },
        )
    }
}
