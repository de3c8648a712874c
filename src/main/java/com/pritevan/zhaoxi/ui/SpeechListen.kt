package com.pritevan.zhaoxi.ui

internal class SpeechListen {
    var discard = false
    var cancel = false
    var text = ""
    var heard = false
    var failure: String? = null
    var done: (() -> Unit)? = null

    /** Runs the pending callback at most once. */
    fun finish() {
        done?.let { onDone ->
            done = null
            onDone()
        }
    }
}
