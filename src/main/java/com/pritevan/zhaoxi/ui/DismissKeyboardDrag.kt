package com.pritevan.zhaoxi.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Clears focus (hiding the keyboard) as soon as the first pointer moves more than 18px between events.
suspend fun AwaitPointerEventScope.dismissKeyboardOnDrag(focus: FocusManager) {
    // The Initial pass sees events before child handlers, and nothing is consumed, so children
    // still react.
    var previous = awaitPointerEvent(PointerEventPass.Initial)
    while (true) {
        previous.changes.firstOrNull()?.let { change ->
            val delta = change.position - change.previousPosition
            // Distance is measured per event, so a slow drag in small steps never clears focus.
            if (delta.getDistance() > 18f) {
                focus.clearFocus()
            }
        }
        previous = awaitPointerEvent(PointerEventPass.Initial)
    }
}
