/*
 * Draws whichever page sits on top of the model's screen stack, and lays the busy label, the toast
 * and the reminder dialog over it, all driven by fields on the one AppModel. Back presses pop the
 * stack. The busy label and the dialog come and go as the model's fields change. The toast is
 * shown once and its field is then cleared.
 */
package com.pritevan.zhaoxi.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** The root: the screen on top of the stack, the toast, the busy mark and the open reminder. */
@Composable
fun ZhaoxiApp(model: AppModel) {
    // The handler is enabled only while more than one screen is stacked. On the root screen, back
    // falls through to the activity's own handling instead of popping the last page.
    BackHandler(model.stack.size > 1) { model.pop() }
    Box(Modifier.fillMaxSize().background(cream)) {
        // Binding the screen to a val lets the branches with data read their id, date or category
        // through a smart cast.
        when (val screen = model.screen) {
            Screen.Calendar -> CalendarPage(model)
            Screen.Records -> RecordsPage(model)
            Screen.Space -> SpacePage(model)
            Screen.SpaceCreate -> SpaceCreatePage(model)
            is Screen.SpaceDetail -> SpaceDetailPage(model, screen.id)
            is Screen.SpaceMembers -> SpaceMembersPage(model, screen.id)
            is Screen.SpaceEvents -> SpaceEventsPage(model, screen.id)
            is Screen.SpacePick -> SpacePickPage(model, screen.id)
            is Screen.SpaceChanges -> SpaceChangesPage(model, screen.id)
            is Screen.SpaceChangeDetail -> SpaceChangePage(model, screen.spaceId, screen.changeId)
            is Screen.Editor -> EditorPage(model, screen)
            is Screen.Diary -> DiaryPage(model, screen.date)
            Screen.Login -> LoginPage(model)
            Screen.Guide -> GuidePage(model)
            is Screen.GuideList -> GuideListPage(model, screen.category)
            Screen.Me -> MePage(model)
            Screen.Reminder -> ReminderPage(model)
            Screen.Feedback -> FeedbackPage(model)
            Screen.Vip -> VipPage(model)
            Screen.About -> AboutPage(model)
        }
        // The label is drawn after the page inside the same Box, so it sits on top of the page,
        // centred.
        if (model.busy) {
            Text("请稍候…", Modifier.align(Alignment.Center).background(card, RoundedCornerShape(8.dp)).padding(12.dp), color = ink)
        }
    }
    // The context is read here during composition, because LocalContext.current can't be read
    // inside the effect's coroutine.
    val context = LocalContext.current
    // The effect restarts whenever the toast value changes. After it shows a message it sets the
    // field back to null, which restarts the effect with nothing to show. Because of that reset,
    // the same text set again later is still a change of key and shows again.
    LaunchedEffect(model.toast) {
        model.toast?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); model.toast = null }
    }
    // The dialog is shown while lines are present and lists one Text per line. Both dismissing it
    // and tapping 知道了 clear the field, which removes it.
    model.reminderLines?.let { lines ->
        AlertDialog(
            onDismissRequest = { model.reminderLines = null },
            confirmButton = { TextButton({ model.reminderLines = null }) { Text("知道了") } },
            title = { Text("提醒") },
            text = { Column { lines.forEach { Text(it) } } },
        )
    }
}
