/*
 * Shared building blocks for the pages: a colour palette, the bottom tab bar, the Page frame with
 * a back arrow, a title and an optional trailing action over a scrolling column, and small
 * text-field, icon, row and divider wrappers. Tabs switch screens by replacing model.stack and
 * model.tab, while Page's back arrow only calls the onBack it is given.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevan.zhaoxi.R

/**
 * A palette used by name across the UI files. Changing a value restyles every page that uses it.
 */
val cream = Color(0xFFFBF6EC)
val ink = Color(0xFF2B2A28)
val des = Color(0xFF8C877F)
val accent = Color(0xFFD9663A)
val card = Color(0xFFFFFFFF)
val softBorder = Color(0xFFE6DED0)
val buttonInk = Color(0xFF33312E)
val frogGreen = Color(0xFF8CC152)
val frogInk = Color(0xFF2F4A20)
val dotBlue = Color(0xFF4A8FE2)

/** The three tabs; each makes its screen the root of the stack. */
@Composable
fun Tabs(model: AppModel) {
    NavigationBar(containerColor = card) {
        // The list order gives the indices 0, 1 and 2 that model.tab is compared against.
        listOf("日历" to Screen.Calendar, "空间" to Screen.Space, "我的" to Screen.Me).forEachIndexed { index, (label, screen) ->
            NavigationBarItem(
                selected = model.tab == index,
                onClick = { model.tab = index; model.stack = listOf(screen) },
                icon = {},
                label = { Text(label, fontSize = 13.sp) },
            )
        }
    }
}

/** A pushed page: back, title and an optional trailing action above a scrolling column. */
@Composable
fun Page(
    title: String,
    onBack: () -> Unit,
    trailingText: String? = null,
    onTrailing: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    val focus = LocalFocusManager.current
    Column(Modifier.fillMaxSize().background(cream).statusBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 8.dp)) {
            // The back arrow does nothing but call onBack. Every page passes its own handler.
            SfIcon(R.drawable.ic_arrow_left, "返回", ink, Modifier.align(Alignment.CenterStart).size(28.dp).clickable(onClick = onBack))
            Text(title, Modifier.align(Alignment.Center), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            // A null trailingText hides the action, and onTrailing is then never reachable.
            if (trailingText != null) {
                Text(trailingText, Modifier.align(Alignment.CenterEnd).clickable(onClick = onTrailing).padding(8.dp), color = accent)
            }
        }
        // weight(1f) gives the scrolling body all the height below the 44dp header. The
        // pointerInput runs dismissKeyboardOnDrag with the focus manager and sits outside
        // verticalScroll in the modifier chain.
        Column(
            Modifier.fillMaxWidth().weight(1f)
                .pointerInput(focus) { awaitPointerEventScope { dismissKeyboardOnDrag(focus) } }
                .verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            content = content,
        )
    }
}

@Composable
fun Field(value: String, placeholder: String, onChange: (String) -> Unit) {
    // A full-width outlined field with 8dp above it. The placeholder shows only while the value is
    // empty.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().padding(top = 8.dp), placeholder = { Text(placeholder) })
}

@Composable
fun SfIcon(res: Int, description: String, tint: Color, modifier: Modifier) {
    // Passes the arguments straight to Icon, with the tint applied to the painter resource.
    Icon(painterResource(res), description, modifier, tint)
}

/**
 * The whole row is clickable. The value on the right is drawn only when it is non-empty, so the
 * default gives a title-only row.
 */
@Composable
fun GroupRow(title: String, value: String = "", onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = ink, fontSize = 16.sp)
        if (value.isNotEmpty()) Text(value, color = des, fontSize = 14.sp)
    }
}

@Composable
fun GroupDivider() = HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = softBorder)
