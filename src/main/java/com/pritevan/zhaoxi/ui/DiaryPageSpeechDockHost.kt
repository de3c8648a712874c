/*
 * Wraps DiaryPageSpeechDockContent in a SpeechDock and passes it the dock's row scope; all four
 * constructor values go through unchanged.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DiaryPageSpeechDockHost(
    private val gate: SpeechGate,
    private val model: AppModel,
    private val textState: MutableState<String>,
    private val speechState: MutableState<SpeechFace>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        SpeechDock { DiaryPageSpeechDockContent(gate, model, textState, speechState)(this) }
    }
}
