/*
 * Renders the uid row, where tapping anywhere copies model.net.uid to the clipboard and shows a
 * toast. A divider follows, then the 会员 row, which shows the caller-supplied until text and pushes
 * Screen.Vip.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevan.zhaoxi.R

/** uid 行(点整行复制)+ 会员行。 */
@Composable
fun MePageAccountRows(clip: ClipboardManager, model: AppModel, until: String) {
    // clickable comes before padding, so the padded area is part of the tap target.
    Row(Modifier.fillMaxWidth()
        .clickable { clip.setText(AnnotatedString(model.net.uid)); model.toast = "已复制" }
        .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text all leftover width, which keeps the copy icon at the row's end
        // even for long uids.
        Text("uid:${model.net.uid}", color = ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
        SfIcon(R.drawable.ic_sf_copy, "复制", ink, Modifier.size(18.dp))
    }
    GroupDivider()
    GroupRow("会员", until) { model.push(Screen.Vip) }
}
