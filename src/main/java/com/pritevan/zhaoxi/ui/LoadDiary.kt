/*
 * Fetches the diary text for the given date and passes it to done.
 */
package com.pritevan.zhaoxi.ui

suspend fun loadDiary(model: AppModel, date: String, done: (String) -> Unit) {
    done(model.io { model.net.diary(date) })
}
