/*
 * Wraps EditorPageSpeechDockContent in a SpeechDock and hands it the dock's row scope, so its two
 * buttons can split the row by weight; all five values go through unchanged.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EditorPageSpeechDockHost(
    private val gate: SpeechGate,
    private val model: AppModel,
    private val titleState: MutableState<String>,
    private val speechState: MutableState<SpeechFace>,
    private val noteState: MutableState<String>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        SpeechDock { EditorPageSpeechDockContent(gate, model, titleState, speechState, noteState)(this) }
    }
}
