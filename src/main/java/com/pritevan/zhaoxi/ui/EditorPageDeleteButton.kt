/*
 * Renders the editor's delete button, labelled through EditorPageButtonLabel and driven by the
 * copy flag.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class EditorPageDeleteButton(
    private val screen: Screen.Editor,
    private val model: AppModel,
    private val confirmState: MutableState<Boolean>,
    private val copy: Boolean,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Keyed on screen and model; each click clears confirmState first and reads screen.event
        // only at click time.
        val onClick = remember(screen, model) {
            {
                confirmState.value = false
                val event = screen.event
                // A screen with no event has nothing to delete, so the click then only closes the
                // confirmation.
                if (event != null) {
                    model.deleteEvent(event)
                }
            }
        }
        TextButton(onClick = onClick) { EditorPageButtonLabel(copy)(this) }
    }
}
