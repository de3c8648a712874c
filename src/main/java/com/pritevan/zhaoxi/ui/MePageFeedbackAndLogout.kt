/*
 * Renders the 联系我们 row, which pushes Screen.Feedback, then a divider, then a 退出登录 text in the
 * accent color that calls model.logout() when tapped.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 联系我们 + 退出登录。 */
@Composable
fun MePageFeedbackAndLogout(model: AppModel) {
    GroupRow("联系我们") { model.push(Screen.Feedback) }
    GroupDivider()
    // clickable precedes padding, so the whole padded full-width strip is tappable.
    Text("退出登录", color = accent, fontSize = 16.sp,
        modifier = Modifier.fillMaxWidth().clickable { model.logout() }
            .padding(horizontal = 16.dp, vertical = 14.dp))
}
