/*
 * Picks the delete button's label from the copy flag: the first string when copy is true, the
 * second otherwise.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class EditorPageButtonLabel(
    private val copy: Boolean,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (copy) "移出" else "删除")
    }
}
