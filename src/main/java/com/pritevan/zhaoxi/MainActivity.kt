/*
 * Runs the Compose UI in one activity with the shared AppModel, and passes lifecycle moments to
 * it: opened and refreshed in onCreate, then foreground and background notices in onStart and
 * onStop.
 */
package com.pritevan.zhaoxi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.pritevan.zhaoxi.ui.AppModel
import com.pritevan.zhaoxi.ui.ZhaoxiApp

class MainActivity : ComponentActivity() {
    private val model: AppModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These calls come before setContent, and they run again whenever the activity is
        // recreated, because onCreate runs again even though viewModels() hands back the same
        // AppModel.
        model.noteOpened()
        model.refresh()
        setContent { MaterialTheme { ZhaoxiApp(model) } }
    }

    override fun onStart() {
        super.onStart()
        model.noteForeground()
    }

    override fun onStop() {
        super.onStop()
        model.noteBackground()
    }
}
