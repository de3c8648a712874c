package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shows a labelled change as "old  →  new", with blank values shown as "空".
@Composable
private fun DiffLine(label: String, old: String?, new: String?) {
    Column(Modifier.padding(top = 8.dp)) {
        Text(label, color = des, fontSize = 12.sp)
        // A null value is also shown as "空".
        Text("${old.orEmpty().ifBlank { "空" }}  →  ${new.orEmpty().ifBlank { "空" }}", color = ink)
    }
}

@Composable
private fun SpaceRow(title: String, right: String = "", onClick: () -> Unit) {
    // Modifier order matters: the top 10dp sits outside the card as a gap and is not clickable,
    // while the inner 16dp lies inside the background and click area.
    Row(
        Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .background(card, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight makes the title take the leftover width, pushing the right text to the end.
        Text(title, color = ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
        if (right.isNotEmpty()) Text(right, color = accent, fontSize = 13.sp)
    }
}
