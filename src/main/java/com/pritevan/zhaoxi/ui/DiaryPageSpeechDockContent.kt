/*
 * Fills the diary page's speech dock with one full-width SpeechButton that adds dictated text to
 * the entry held in textState. The button's toasts go to model.toast and its face goes to
 * speechState. The caller owns both states and reads dictation results and status from them, so
 * this class keeps no state of its own.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class DiaryPageSpeechDockContent(
    private val gate: SpeechGate,
    private val model: AppModel,
    private val textState: MutableState<String>,
    private val speechState: MutableState<SpeechFace>,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        val net = model.net
        // Keyed on model, so a new model gets a fresh callback that writes its toast.
        val onToast = remember(model) { { message: String -> model.toast = message } }
        val onSpoken = remember {
            { spoken: String ->
                // Dictated text goes on its own line after any existing entry.
                textState.value =
                    if (textState.value.isEmpty()) {
                        // An empty entry takes the dictated text as it is, with no leading
                        // newline.
                        spoken
                    } else {
                        buildString {
                            append(textState.value)
                            // Skips the separator when the entry already ends in a newline: "a\n"
                            // plus "b" gives "a\nb", not "a\n\nb".
                            if (!textState.value.endsWith("\n")) append("\n")
                            append(spoken)
                        }
                    }
            }
        }
        val onFace = remember { { face: SpeechFace -> speechState.value = face } }
        SpeechButton(
            label = null,
            gate = gate,
            net = net,
            onToast = onToast,
            onSpoken = onSpoken,
            onFace = onFace,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
