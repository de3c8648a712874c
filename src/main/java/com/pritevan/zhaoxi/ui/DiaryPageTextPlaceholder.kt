/*
 * Draws a placeholder prompt in the des color only while textState is empty, then always draws the
 * inner content after it.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DiaryPageTextPlaceholder(
    private val textState: MutableState<String>,
) : @Composable (@Composable () -> Unit) -> Unit {

    @Composable
    override fun invoke(inner: @Composable () -> Unit) {
        if (textState.value.isEmpty()) {
            Text("这一天想记些什么", color = des)
        }
        inner()
    }
}
