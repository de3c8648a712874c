package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SpacePage(model: AppModel) {
    // The flag is kept with remember, not rememberSaveable, so an open join dialog does not
    // survive an activity recreation.
    var joining by remember { mutableStateOf(false) }
    // Read once so every branch in this pass agrees on the login state.
    val logged = model.net.loggedIn
    Scaffold(bottomBar = { Tabs(model) }, containerColor = cream) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            Box(Modifier.fillMaxWidth().height(44.dp), contentAlignment = Alignment.Center) {
                Text("空间", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            }
            // The logged-out state wins over the list, so no spaces show when logged out, even if
            // some are loaded.
            if (!logged) {
                Text("登录后就能和别人一起看这些日子", color = des, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                Box(Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(44.dp).background(buttonInk, RoundedCornerShape(12.dp))
                        .clickable { model.push(Screen.Login) }, contentAlignment = Alignment.Center) {
                    Text("点击登录", color = card, fontSize = 16.sp)
                }
            } else if (model.spaces.isEmpty()) {
                Text("还没有空间", color = ink, fontSize = 18.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                Text("创建一个事件空间，把日子分享给想一起看的人。", color = des, modifier = Modifier.padding(horizontal = 16.dp))
            } else {
                model.spaces.forEach { room ->
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth()
                            .background(card, RoundedCornerShape(16.dp))
                            .clickable { model.push(Screen.SpaceDetail(room.id)) }.padding(16.dp)) {
                        Text(room.name, color = ink, fontSize = 17.sp)
                        Text(spaceStatus(room), color = des, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }
            // Create and join are offered only to logged-in users, below the list or the empty
            // text.
            if (logged) {
                Button(onClick = { model.push(Screen.SpaceCreate) },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp).fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text("创建空间", color = card) }
                Text("输入空间码", color = accent, modifier = Modifier.padding(horizontal = 16.dp).clickable { joining = true })
            }
        }
    }
    // The dialog sits outside the Scaffold so it overlays the whole page. The flag is cleared
    // before joinSpace runs, so the dialog closes whatever the join does.
    if (joining) JoinDialog(onDismiss = { joining = false }, onJoin = { code, role ->
        joining = false
        model.joinSpace(code, role)
    })
}
