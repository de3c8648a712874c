/*
 * Compose screens for shared event spaces: the space list with its join dialog, space creation, a
 * space's detail, members, shared events, event picking, and pending changes with their review
 * page. Every per-space screen looks its room up through model.space(id) on each composition. When
 * that lookup returns null, the screen schedules model.pop() in a LaunchedEffect and returns
 * early, so later code never sees a null room. User actions call AppModel methods or navigate with
 * push and pop of Screen values, while dialog and selection state lives in remember. The role
 * strings "owner", "edit" and "view" and the status strings "active" and "pending" decide which
 * labels and actions appear.
 */
package com.pritevan.zhaoxi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SpacePage(model: AppModel) {
    // Drives whether JoinDialog is shown; it is read after the Scaffold, so the dialog is composed
    // on top of the whole page.
    var joining by remember { mutableStateOf(false) }
    // Read once per composition; it picks the login prompt over the space list here and also hides
    // the create and join controls further down.
    val logged = model.net.loggedIn
    Scaffold(bottomBar = { Tabs(model) }, containerColor = cream) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            Box(Modifier.fillMaxWidth().height(44.dp), contentAlignment = Alignment.Center) {
                Text("空间", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            }
            // Three exclusive branches: signed out shows a login button, signed in with no spaces
            // shows an empty message, otherwise one card per space.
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
                // Each card opens SpaceDetail for that room's id; its second line comes from
                // spaceStatus, e.g. an "edit" member still waiting for approval gets the role
                // label plus the waiting suffix.
                model.spaces.forEach { room ->
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth()
                            .background(card, RoundedCornerShape(16.dp))
                            .clickable { model.push(Screen.SpaceDetail(room.id)) }.padding(16.dp)) {
                        Text(room.name, color = ink, fontSize = 17.sp)
                        Text(spaceStatus(room), color = des, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }
            // Create and join are offered only to signed-in users; signed-out users only get the
            // login button above.
            if (logged) {
                Button(onClick = { model.push(Screen.SpaceCreate) },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp).fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text("创建空间", color = card) }
                // Tapping this flips joining to true, which composes JoinDialog below.
                Text("输入空间码", color = accent, modifier = Modifier.padding(horizontal = 16.dp).clickable { joining = true })
            }
        }
    }
    // joining is reset before joinSpace runs, so the dialog closes however the request turns out;
    // e.g. code "AB12CD" with "edit" becomes joinSpace("AB12CD", "edit").
    if (joining) JoinDialog(onDismiss = { joining = false }, onJoin = { code, role ->
        joining = false
        model.joinSpace(code, role)
    })
}

// ──────────── 申请加入（申请可查看或申请可编辑） ────────────

@Composable
private fun JoinDialog(onDismiss: () -> Unit, onJoin: (code: String, mode: String) -> Unit) {
    // The dialog is composed only while joining is true, so this remembered code is dropped on
    // close and every opening starts empty.
    var code by remember { mutableStateOf("") }
    // The only dialog button just closes it; a request is sent by tapping one of the two text
    // links below.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("关闭") } },
        title = { Text("加入空间", fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                // 空间码转为大写，最多保留 8 个字符
                Field(code, "6 位空间码") { code = it.uppercase().take(8) }
                // Each link passes the code as currently typed together with a mode string, "view"
                // here and "edit" on the next line; no length check is made before onJoin.
                Text("申请可查看", color = accent, modifier = Modifier.padding(top = 12.dp).clickable { onJoin(code, "view") })
                Text("申请可编辑", color = accent, modifier = Modifier.padding(top = 10.dp).clickable { onJoin(code, "edit") })
            }
        },
    )
}

// ──────────── 我的别名 ────────────

@Composable
private fun AliasDialog(current: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The caret starts after the last character, e.g. a current alias of length 2 gets
    // TextRange(2), so typing appends.
    var v by remember { mutableStateOf(TextFieldValue(current, TextRange(current.length))) }
    // Save hands over v.text untrimmed, and trimming is left to the caller; a tap outside and the
    // cancel button both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onSave(v.text) }) { Text("保存") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text("我的别名", fontWeight = FontWeight.SemiBold) },
        text = { LimitedField(v, "最多 8 个字", 8) { v = it } },
    )
}

// 选择日子创建空间
@Composable
fun SpaceCreatePage(model: AppModel) {
    // name, the loaded events and the ticked event ids are all local to this page and are lost
    // when it leaves composition.
    var name by remember { mutableStateOf(TextFieldValue("")) }
    var events by remember { mutableStateOf<List<DayEvent>>(emptyList()) }
    var picked by remember { mutableStateOf<Set<String>>(emptySet()) }
    val focus = LocalFocusManager.current
    // Keyed on Unit, so events load once per visit; until the callback replaces the list, the
    // empty-state text below is shown.
    LaunchedEffect(Unit) { model.loadAllEvents { events = it } }
    Page("创建空间", model::pop) {
        // Taps anywhere in the form clear focus and so close the keyboard.
        Column(Modifier.fillMaxWidth().dismissKeyboard(focus)) {
            Text("名字", color = des)
            LimitedField(name, "给空间起个名字", 20) { name = it }
            Text("放进去的日子", color = des, modifier = Modifier.padding(top = 16.dp))
            if (events.isEmpty()) Text("还没有可以分享的日子", color = des, modifier = Modifier.padding(top = 8.dp))
            events.forEach { e ->
                // 已放进别的空间的日子不能再选
                val placed = model.placement(e.id)
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // An event already placed in a space is greyed, and the space's name
                        // replaces its date.
                        Text(e.title, color = if (placed != null) des else ink)
                        Text(if (placed != null) "已在「${placed.spaceName}」" else e.displayDate, color = des, fontSize = 12.sp)
                    }
                    // The checkbox is disabled for placed events; picked is replaced by a new set
                    // rather than changed in place, so the state write triggers recomposition.
                    Checkbox(e.id in picked, { checked ->
                        picked = if (checked) picked + e.id else picked - e.id
                    }, enabled = placed == null)
                }
            }
            // Focus is cleared first so the keyboard closes. The name is trimmed, so "  A  "
            // becomes "A", and an all-space name only shows a toast. Otherwise the ticked events,
            // in load order, go to createSpace; zero ticked events is accepted.
            Button(onClick = {
                focus.clearFocus()
                val n = name.text.trim()
                if (n.isEmpty()) model.toast = "给空间起个名字"
                else model.createSpace(n, model.eventItems(events.filter { it.id in picked }))
            }, colors = ButtonDefaults.buttonColors(accent), modifier = Modifier.padding(top = 12.dp).fillMaxWidth()) { Text("创建") }
        }
    }
}

@Composable
fun SpaceDetailPage(model: AppModel, spaceId: Long) {
    // Looked up on every composition, so the page follows model updates and sees null once the
    // room is gone.
    val room = model.space(spaceId)
    var confirm by remember { mutableStateOf(false) }
    // Leave the page once the space is gone (e.g. after it was deleted).
    LaunchedEffect(room) { if (room == null) model.pop() }
    if (room == null) return
    val clipboard = LocalClipboardManager.current

    // Only an owner gets the trailing delete text; for other roles trailingText is null.
    Page(
        title = room.name, onBack = model::pop,
        trailingText = if (room.role == "owner") "删除" else null,
        onTrailing = { confirm = true },
    ) {
        Text(
            "空间码  ${room.code}",
            color = ink, modifier = Modifier.clickable {
                // Tapping the code line copies only the bare code, without the label text, and
                // confirms with a toast.
                clipboard.setText(AnnotatedString(room.code))
                model.toast = "已复制"
            },
        )
        Text(spaceStatus(room), color = des, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))

        // Any status other than "active", e.g. "pending", hides all navigation rows and shows the
        // waiting message instead.
        if (room.status != "active") {
            Text("等创建者点头之后，才能看到里面的日子。", color = des, modifier = Modifier.padding(top = 12.dp))
        } else {
            SpaceRow("分享的事件 · ${room.eventCount}") { model.push(Screen.SpaceEvents(room.id)) }
            // The pending hint appears only for an owner with at least one pending member;
            // otherwise "" is passed, which SpaceRow does not draw.
            SpaceRow(
                "圈子里的人 · ${room.memberCount}",
                if (room.role == "owner" && room.pendingCount > 0) "待同意 ${room.pendingCount}" else "",
            ) { model.push(Screen.SpaceMembers(room.id)) }
            if (room.role == "owner") {
                // Only owners reach the list of proposed changes.
                SpaceRow("变动的事件 · ${room.changes.size}") { model.push(Screen.SpaceChanges(room.id)) }
            }
        }
    }

    // confirm is cleared before deleteSpace runs, so the dialog is closed whatever the call does.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = { confirm = false; model.deleteSpace(room.id) }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("取消") } },
            title = { Text("把这个空间删掉？分享过的东西会一起停。") },
        )
    }
}

// Member list of a space: nicknames and labels, the owner's approve, reject, role and
// remove actions, and the alias and remove dialogs.
@Composable
fun SpaceMembersPage(model: AppModel, spaceId: Long) {
    val room = model.space(spaceId)
    // The member whose alias is being edited; null means no alias dialog.
    var alias by remember { mutableStateOf<SpaceMember?>(null) }
    // The member awaiting removal confirmation; null means no confirm dialog.
    var kickTarget by remember { mutableStateOf<SpaceMember?>(null) }

    LaunchedEffect(room) { if (room == null) model.pop() }
    if (room == null) return

    Page(
        "圈子里的人",
        onBack = model::pop,
    ) {
        room.members.forEach { member ->
            val me = member.uid == model.net.uid
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(member.nickname, Modifier.weight(1f), color = ink, fontSize = 16.sp)
                    Text(memberLabel(member), color = des, fontSize = 13.sp)
                    // Only the user's own row gets the edit mark that opens AliasDialog.
                    if (me) Text(" ✎", Modifier.clickable { alias = member }, color = accent)
                }
                // Owners get approve and reject on pending rows, and role and remove actions on
                // active rows of other non-owners. The owner's own row, other owners and rows with
                // any other status get no actions, and non-owners see none at all.
                if (room.role == "owner" && member.status == "pending") {
                    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                        Text("同意", Modifier.clickable { model.decideMember(member.id, true) }, color = accent)
                        Text("拒绝", Modifier.padding(start = 16.dp).clickable { model.decideMember(member.id, false) }, color = des)
                    }
                } else if (room.role == "owner" && !me && member.role != "owner" && member.status == "active") {
                    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                        Text(
                            if (member.role == "edit") "改为可查看" else "改为可编辑",
                            Modifier.clickable { model.setMemberRole(member.id, if (member.role == "edit") "view" else "edit") },
                            color = accent,
                        )
                        // Removal is not immediate; it sets kickTarget so a confirm dialog asks
                        // first.
                        Text("移出", Modifier.padding(start = 16.dp).clickable { kickTarget = member }, color = des)
                    }
                }
            }
        }
    }

    // onSave checks the stored alias target again and saves only when it is still the signed-in
    // user; alias is cleared either way, which closes the dialog.
    alias?.let { member ->
        AliasDialog(
            member.nickname,
            onDismiss = { alias = null },
            onSave = { text ->
                val target = alias
                if (target != null && target.uid == model.net.uid) {
                    // A blank or all-space alias reaches setAlias empty, and setAlias refuses it.
                    model.setAlias(room.id, text.trim())
                }
                alias = null
            },
        )
    }
    // kickTarget is cleared before kickMember runs, so the dialog closes whatever the call does.
    kickTarget?.let { member ->
        AlertDialog(
            onDismissRequest = { kickTarget = null },
            title = { Text("移出${member.nickname}？") },
            confirmButton = { TextButton(onClick = { kickTarget = null; model.kickMember(member.id) }) { kickConfirmLabel() } },
            dismissButton = { TextButton(onClick = { kickTarget = null }) { kickCancelLabel() } },
        )
    }
}

@Composable
fun SpaceEventsPage(model: AppModel, spaceId: Long) {
    val room = model.space(spaceId)
    LaunchedEffect(room) { if (room == null) model.pop() }
    if (room == null) return
    // Owners and editors may remove entries; viewers only browse and open them.
    val editable = room.role == "owner" || room.role == "edit"
    // The trailing add action is shown only to owners and opens SpacePick for this room.
    Page("分享的事件", { model.pop() }, if (room.role == "owner") "添加" else null, { model.push(Screen.SpacePick(room.id)) }) {
        if (room.events.isEmpty()) Text("还没有分享的日子", color = des)
        room.events.forEach { ev ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Opens the editor on the event's date with a DayEvent that model.dayEvent builds
                // from the room and the shared entry.
                Column(Modifier.weight(1f).clickable { model.push(Screen.Editor(ev.date, model.dayEvent(room, ev))) }) {
                    Text(ev.title, color = ink, fontSize = 16.sp)
                    Text(ev.date, color = des, fontSize = 12.sp)
                }
                if (editable) Text("移出", color = accent, modifier = Modifier.clickable {
                    // An owner removing an entry that has a client key calls unshare with that
                    // key. Every other case, such as an editor or an entry with an empty key,
                    // calls removeShared with the entry id.
                    if (room.role == "owner" && ev.clientKey.isNotEmpty()) model.unshare(room.id, ev.clientKey) else model.removeShared(ev.id)
                })
            }
        }
    }
}

// Clears the selected member and saves the new alias for the room.
private fun setRoomAlias(model: AppModel, room: SpaceRoom, state: MutableState<SpaceMember?>, text: String) { state.value = null; model.setAlias(room.id, text) }

// The space-picking page: it lists the day events not yet shared to a room, lets the user
// tick some of them, and shares the ticked ones.
@Composable
fun SpacePickPage(model: AppModel, spaceId: Long) {
    val space = model.space(spaceId)
    var all by remember { mutableStateOf<List<DayEvent>>(emptyList()) }
    var picked by remember { mutableStateOf(setOf<String>()) }
    LaunchedEffect(space) { if (space == null) model.pop() }
    // Keyed on Unit, so the candidate list loads once per visit.
    LaunchedEffect(Unit) { model.loadAllEvents { all = it } }
    if (space == null) return
    // Client keys of the events this room already holds, e.g. {"a","b"}.
    val shared = space.events.map { it.clientKey }.toSet()
    Page("添加日子", onBack = model::pop) {
        // Events whose id is in that key set are left out, e.g. ids "a" and "b" above.
        all.filter { it.id !in shared }.forEach { e ->
            val placed = model.placement(e.id)
            // Only a placement in a different space disables the row; an event placed in this same
            // space stays selectable.
            val elsewhere = placed != null && placed.spaceId != space.id
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(e.title, color = if (elsewhere) des else ink)
                    // A safe call is used here because elsewhere does not smart-cast placed to
                    // non-null.
                    Text(if (elsewhere) "已在「${placed?.spaceName}」" else e.displayDate, fontSize = 12.sp, color = des)
                }
                Checkbox(
                    checked = e.id in picked,
                    enabled = !elsewhere,
                    onCheckedChange = { on -> picked = if (on) picked + e.id else picked - e.id },
                )
            }
        }
        // The ticked events are taken in load order; with none ticked only a toast appears and
        // sharePicked is not called.
        Button(
            onClick = {
                val items = all.filter { it.id in picked }
                if (items.isEmpty()) model.toast = "先选一条" else model.sharePicked(space.id, model.eventItems(items))
            },
            colors = ButtonDefaults.buttonColors(containerColor = accent),
            modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
        ) { Text("放进空间") }
    }
}

@Composable
fun SpaceChangesPage(model: AppModel, id: Long) {
    val room = model.space(id)
    // Leave the page once the space is gone
    LaunchedEffect(room) {
        if (room == null) model.pop()
    }
    if (room == null) return

    Page("变动的事件", model::pop) {
        if (room.changes.isEmpty()) {
            Text("没有待处理的修改", color = des)
        }
        for (change in room.changes) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { model.push(Screen.SpaceChangeDetail(room.id, change.id)) }
                    .padding(vertical = 10.dp),
            ) {
                // The title falls back from the proposed version to the old one and then to
                // generic text; e.g. a deletion with no after value uses before's title.
                Text(change.after?.title ?: change.before?.title ?: "一条日子", color = ink, fontSize = 16.sp)
                Text(
                    "${change.author}  ${if (change.kind == "delete") "想删除" else "想修改"}",
                    color = des,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

// The SpaceChangePage screen shows one pending change to a shared space
// and lets the user accept or reject it.
@Composable
fun SpaceChangePage(model: AppModel, roomId: Long, changeId: Long) {
    val space = model.space(roomId)
    // The change is found by id within the room, so either the room or the change going missing
    // makes this null.
    val change = space?.changes?.find { it.id == changeId }
    // Local sync starts unticked on each visit and only affects accepting.
    var syncLocal by remember { mutableStateOf(false) }
    // Leave the page once the space or the change is gone.
    LaunchedEffect(space, change) { if (space == null || change == null) model.pop() }
    if (space == null || change == null) return

    Page(title = "这份修改", onBack = model::pop) {
        // A deletion shows one sentence built from the old title; other kinds show title, note and
        // date as old-to-new pairs.
        if (change.kind == "delete") {
            Text("${change.author} 想删除「${change.before?.title.orEmpty()}」", color = ink)
        } else {
            DiffLine("标题", change.before?.title, change.after?.title)
            DiffLine("备注", change.before?.note, change.after?.note)
            DiffLine("日期", change.before?.date, change.after?.date)
        }
        Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = syncLocal, onCheckedChange = { syncLocal = it })
            Column {
                Text("是否同步本地事件", color = ink)
                Text("勾选后，本机日历里的这条也会一起改。不勾选就只改空间里的。", color = des, fontSize = 12.sp)
            }
        }
        Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.Top) {
            // Accepting forwards the checkbox value as the local-sync flag.
            Button(onClick = { model.decideChange(change.id, true, syncLocal) }, colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text("同意") }
            // Rejecting always passes false for local sync, whatever the checkbox shows.
            Text("拒绝", modifier = Modifier.padding(start = 20.dp, top = 12.dp).clickable { model.decideChange(change.id, false, false) }, color = des)
        }
    }
}

// Shows a labelled change as "old  →  new", with blank values shown as "空".
@Composable
private fun DiffLine(label: String, old: String?, new: String?) {
    Column(Modifier.padding(top = 8.dp)) {
        Text(label, color = des, fontSize = 12.sp)
        // null and blank are treated alike: old null and new "  " both print the placeholder, and
        // "x" to null prints "x  →" followed by the placeholder.
        Text("${old.orEmpty().ifBlank { "空" }}  →  ${new.orEmpty().ifBlank { "空" }}", color = ink)
    }
}

@Composable
private fun SpaceRow(title: String, right: String = "", onClick: () -> Unit) {
    // The top padding sits outside the background and the 16dp padding inside it, so the clickable
    // area is the whole card but not the gap above it.
    Row(
        Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .background(card, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
        // The right-hand text is drawn only when non-empty, so callers pass "" to hide it.
        if (right.isNotEmpty()) Text(right, color = accent, fontSize = 13.sp)
    }
}

@Composable
private fun LimitedField(value: TextFieldValue, hint: String, maxLen: Int, onValueChange: (TextFieldValue) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = {
            // Only cut the text when no IME composition is in progress.
            val next = if (it.composition == null && it.text.length > maxLen) {
                it.copy(
                    text = it.text.take(maxLen),
                    selection = TextRange(maxLen),
                    composition = null
                )
            } else {
                it
            }
            onValueChange(next)
        },
        placeholder = { Text(hint) },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        singleLine = true
    )
}

/**
 * Both handlers are keyed on focusManager, so they restart if it changes. The first clears focus
 * on a completed tap. The second watches every pointer event in the Final pass, after the
 * children, and clears focus on any touch press, without checking whether a child already consumed
 * it.
 */
private fun Modifier.dismissKeyboard(focusManager: FocusManager): Modifier =
    this
        .pointerInput(focusManager) {
            detectTapGestures(onTap = { focusManager.clearFocus() })
        }
        .pointerInput(focusManager) {
            awaitPointerEventScope {
                // The loop never exits on its own; it stops when pointerInput cancels its
                // coroutine, e.g. when the modifier leaves composition.
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Final)
                    if (event.type == PointerEventType.Press &&
                        event.changes.any { it.type == PointerType.Touch }
                    ) {
                        focusManager.clearFocus()
                    }
                }
            }
        }

private fun spaceStatus(room: SpaceRoom): String {
    // Any role other than "owner" or "edit" is labelled as view-only.
    val roleLabel = when (room.role) {
        "owner" -> "创建者"
        "edit" -> "可编辑"
        else -> "可查看"
    }
    // Only status "pending" adds the waiting suffix, e.g. role "edit" with "pending" gives the
    // editable label followed by it; "active" shows the role alone.
    return if (room.status == "pending") "$roleLabel · 等待同意" else roleLabel
}

private fun memberLabel(member: SpaceMember): String {
    // A pending member shows the waiting label whatever role it asked for.
    if (member.status == "pending") return "等待同意"
    return when (member.role) {
        "owner" -> "创建者"
        "edit" -> "可编辑"
        else -> "可查看"
    }
}

/**
 * Text of the confirm button in the member removal dialog.
 */
@Composable
private fun kickConfirmLabel() = Text("移出")

/**
 * Text of the cancel button in the member removal dialog.
 */
@Composable
private fun kickCancelLabel() = Text("取消")
