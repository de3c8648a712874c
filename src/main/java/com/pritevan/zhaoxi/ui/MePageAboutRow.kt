/*
 * Renders the single 「关于」 row, which pushes Screen.About when tapped.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.runtime.Composable

/** 「关于」单行。 */
@Composable
fun MePageAboutRow(model: AppModel) {
    GroupRow("关于") { model.push(Screen.About) }
}
